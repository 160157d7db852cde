// Stand-in for the payroll library's calculation states of a calculation person: the codes the
// calstatus combo of hsas_calperson holds.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1"),
    CALED("2"),
    CAL_ERROR("3"),
    PRECAL_CALED("4"),
    PUSHTAX_ERROR("5"),
    TAXCAL_ERROR("6"),
    PULLTAX_ERROR("7");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
