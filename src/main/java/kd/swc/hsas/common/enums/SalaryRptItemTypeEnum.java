/*
 * Item types that can appear as salary report columns. A column's field value is the type code,
 * an underscore and the item id, e.g. "itemsalary_101".
 */
package kd.swc.hsas.common.enums;

public enum SalaryRptItemTypeEnum {
    SALARYITEM("itemsalary", "hsbs_salaryitem", "salaryitem"),
    BIZITEM("itembiz", "hsbs_bizitem", "bizitem"),
    ATTBIZITEM("itematt", "hsbs_attbizitem", "attbizitem"),
    FETCHITEM("itemfetch", "hsbs_fetchitem", "fetchitem"),
    ITEMTAG("itemtag", "hsbs_statisticstag", "statisticstag");

    private final String code;
    private final String entityCode;
    private final String itemFieldCode;

    SalaryRptItemTypeEnum(String code, String entityCode, String itemFieldCode) {
        this.code = code;
        this.entityCode = entityCode;
        this.itemFieldCode = itemFieldCode;
    }

    /**
     * Type code of the item entity, or null for an entity that is no report item type.
     */
    public static String getCodeByEntityCode(String entityCode) {
        for (SalaryRptItemTypeEnum value : values()) {
            if (value.entityCode.equals(entityCode)) {
                return value.code;
            }
        }
        return null;
    }
}
