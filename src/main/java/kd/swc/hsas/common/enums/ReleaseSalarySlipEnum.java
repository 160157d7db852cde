/*
 * When the salary slips of a calculation task may be released, as set on the task's payroll
 * scene (field releasetime): after audit, after approval or after payment.
 */
package kd.swc.hsas.common.enums;

public enum ReleaseSalarySlipEnum {

    AFTER_AUDIT("1"),
    AFTER_APPROVED("2"),
    AFTER_PAID("3");

    private final String code;

    ReleaseSalarySlipEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ReleaseSalarySlipEnum getByCode(String code) {
        for (ReleaseSalarySlipEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
