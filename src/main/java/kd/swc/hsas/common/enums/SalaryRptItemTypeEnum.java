// Kinds of item column in a salary report display scheme. A column alias is "<code>_<item id>";
// each kind names the entity its items live in and the field code used for it in item statistics.
package kd.swc.hsas.common.enums;

public enum SalaryRptItemTypeEnum {
    SALARYITEM("itemsalary", "hsbs_salaryitem", "salaryitem"),
    SUPPORTITEM("itemsupport", "hsbs_supportitem", "supportitem"),
    FETCHITEM("itemfetch", "hsbs_fetchitem", "fetchitem"),
    BIZITEM("itembiz", "hsbs_bizitem", "bizitem"),
    ITEMTAG("itemtag", "hsbs_statisticstag", "statisticstag"),
    ATTBIZITEM("itematt", "hsbs_attbizitem", "attbizitem");

    private final String code;
    private final String entityCode;
    private final String itemFieldCode;

    SalaryRptItemTypeEnum(String code, String entityCode, String itemFieldCode) {
        this.code = code;
        this.entityCode = entityCode;
        this.itemFieldCode = itemFieldCode;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public String getItemFieldCode() {
        return itemFieldCode;
    }

    public static SalaryRptItemTypeEnum getEnumByCode(String code) {
        for (SalaryRptItemTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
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
