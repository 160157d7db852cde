// Stand-in for the payroll library's process result of an integration row.
package kd.swc.hsbp.common.enums;

public enum ProcessResultEnum {
    SUCCESS("1"),
    FAILURE("0");

    private final String code;

    ProcessResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
