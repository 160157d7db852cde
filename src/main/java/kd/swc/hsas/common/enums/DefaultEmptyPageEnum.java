// Product enum: kinds of default empty page shown in place of a salary-file sub-page, with their form ids.
package kd.swc.hsas.common.enums;

public enum DefaultEmptyPageEnum {

    NEW_DATA_PAGE_TYPE("hsas_defaultemptypage");

    private final String formId;

    DefaultEmptyPageEnum(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
