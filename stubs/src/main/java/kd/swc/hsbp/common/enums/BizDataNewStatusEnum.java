// Stand-in for the payroll library's status of business data: available or abandoned.
package kd.swc.hsbp.common.enums;

public enum BizDataNewStatusEnum {
    AVAILABLE("C"),
    ABANDON("D");

    private final String code;

    BizDataNewStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
