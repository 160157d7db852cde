// Stand-in for the payroll library's status of one calculation detail row: success or failure.
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {
    SUCCESS("1"), FAIL("0");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
