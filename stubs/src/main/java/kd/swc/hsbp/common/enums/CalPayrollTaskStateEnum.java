// Stand-in for the payroll library's states of a payroll calculation task (field taskstatus).
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CREATE("1", "已创建"),
    UNCAL("2", "未计算"),
    CALING("3", "处理中"),
    CALED("4", "计算完成"),
    AUDIT("5", "已审核"),
    APPROVALING("6", "审批处理中"),
    APPROVAL_NOT_PASS("7", "审批不通过"),
    APPROVALED("8", "审批通过"),
    DISUSED("9", "已废弃");

    private final String code;
    private final String name;

    CalPayrollTaskStateEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The state of a code, or null. */
    public static CalPayrollTaskStateEnum getCalTaskState(String code) {
        for (CalPayrollTaskStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
