// Stand-in for the payroll library's reasons why business data of an integration failed.
package kd.swc.hsbp.common.enums;

public enum BizDataFailStatusEnum {
    NO_SALARY_FILE("1", "无有效的薪资档案"),
    NO_BIZ_ITEM("2", "业务项目不存在或未启用"),
    DATA_USED("3", "业务数据已被使用"),
    VALUE_INVALID("4", "值不符合业务项目的设置");

    private final String code;
    private final String desc;

    BizDataFailStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The text of a reason code; an unknown code is returned as it is. */
    public static String getDesc(String code) {
        for (BizDataFailStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e.desc;
            }
        }
        return code;
    }
}
