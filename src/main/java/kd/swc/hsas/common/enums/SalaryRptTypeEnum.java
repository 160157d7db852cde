/*
 * Salary report types: each report form id has an int code that keys its display settings.
 */
package kd.swc.hsas.common.enums;

public enum SalaryRptTypeEnum {
    SALARY_DETAIL(1, "hsas_salarydetailrpt"),
    SALARY_SUM(2, "hsas_salarysumrpt");

    private final int code;
    private final String entityCode;

    SalaryRptTypeEnum(int code, String entityCode) {
        this.code = code;
        this.entityCode = entityCode;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type whose report form id equals entityCode, or null for any other form.
     */
    public static SalaryRptTypeEnum getEnumByEntityCode(String entityCode) {
        for (SalaryRptTypeEnum value : values()) {
            if (value.entityCode.equals(entityCode)) {
                return value;
            }
        }
        return null;
    }
}
