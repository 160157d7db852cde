/*
 * The item categories of payroll results and result templates: the code that prefixes an item's
 * unique code ("SL_001"), the category text used in imports, and the key of the category in the
 * item data of an org (CalResultTplAddItemServiceHelper.getAllItemData).
 */
package kd.swc.hsas.common.enums;

public enum ItemTypeEnum {
    SALARYITEMKEY("SL", "薪酬项目", "salaryitemkey"),
    FTITEMKEY("FT", "取数项目", "ftitemkey"),
    BSITEMKEY("BS", "业务项目", "bsitemkey"),
    BSATTITEMKEY("ATTBS", "考勤业务项目", "bsattitemkey"),
    SPITEMKEY("SP", "支持项目", "spitemkey"),
    ACKEY("AC", "累加器", "ackey"),
    BCITEMKEY("BC", "常用项目", "bcitemkey");

    private final String code;
    private final String desc;
    private final String key;

    ItemTypeEnum(String code, String desc, String key) {
        this.code = code;
        this.desc = desc;
        this.key = key;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getKey() {
        return key;
    }

    /** The category text of an item data key ("salaryitemkey" gives "薪酬项目"), or the key itself. */
    public static String getDesc(String key) {
        for (ItemTypeEnum value : values()) {
            if (value.key.equals(key)) {
                return value.desc;
            }
        }
        return key;
    }

    /** The unique code prefix of a category text ("薪酬项目" gives "SL"), or null. */
    public static String getPrefixByName(String desc) {
        for (ItemTypeEnum value : values()) {
            if (value.desc.equals(desc)) {
                return value.code;
            }
        }
        return null;
    }
}
