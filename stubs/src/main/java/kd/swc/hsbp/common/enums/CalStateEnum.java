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

    private final String desc;

    CalStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
