/*
 * Kinds of items whose calculated values a calculation result holds: salary items and business
 * items.
 */
package kd.sdk.swc.hsas.common.enums;

public enum SalaryItemTypeEnum {
    ITEMSL("1"),
    ITEMBS("2");

    private final String code;

    SalaryItemTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
