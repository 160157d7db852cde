// Stand-in for the payroll library's calculation states of a calculation person or task.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1"), CALING("2"), PARTIAL_CALED("3"), ALL_CALED("4"), PRECAL_CALED("5"), PRECAL_ERROR("6"),
    AFTERCAL_ERROR("7"), TAX_CALED("8"), TAXCAL_ERROR("9"), PUSHTAX_ERROR("10"), PULLTAX_ERROR("11"),
    CANCELCALING("12"), CANCELCAL_ERROR("13"), AUDIT("14"), WAIT_APPROVALED("15"), APPROVALING("16"),
    APPROVAL("17"), APPROVALED("18"), APPROVALED_NOT_PASS("19"),
    CALED("20"),
    CAL_ERROR("21");

    private final String code;

    CalStateEnum(String code) {
        this(code, null);
    }

    public String getCode() {
        return code;
    }

    /** The name a user sees for a state code, or the code itself when it is none of these. */
    public static String getDesc(String code) {
        String[] names = {"待计算", "计算中", "部分已计算", "已计算", "预计算完成", "预计算失败", "计算后处理失败", "已算税", "算税失败",
            "推送个税失败", "拉取个税失败", "回滚中", "回滚失败", "已审核", "待审批", "审批中", "审批", "审批通过", "审批不通过", "已计算",
            "计算失败"};
        for (CalStateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.ordinal() < names.length ? names[value.ordinal()] : code;
            }
        }
        return code;
    }

    private final String desc;

    CalStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
