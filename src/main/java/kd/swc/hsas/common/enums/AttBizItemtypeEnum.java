/*
 * Kinds of attendance business item: the stored kind value, its display text and the sign used
 * as a report column group value.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AttBizItemtypeEnum {
    ATTENDANCE("1", "考勤项目", "AttBizItemtypeEnum_0", "attendance"),
    VACATION("2", "休假项目", "AttBizItemtypeEnum_1", "vacation"),
    OVERTIME("3", "加班项目", "AttBizItemtypeEnum_2", "overtime"),
    TRIP("4", "出差项目", "AttBizItemtypeEnum_3", "trip");

    private final String value;
    private final String desc;
    private final String resKey;
    private final String sign;

    AttBizItemtypeEnum(String value, String desc, String resKey, String sign) {
        this.value = value;
        this.desc = desc;
        this.resKey = resKey;
        this.sign = sign;
    }

    private static AttBizItemtypeEnum of(String value) {
        for (AttBizItemtypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Display text of the kind, or null for an unknown value.
     */
    public static String getDesc(String value) {
        AttBizItemtypeEnum type = of(value);
        return type == null ? null : ResManager.loadKDString(type.desc, type.resKey, "swc-hsas-common", new Object[0]);
    }

    /**
     * Sign of the kind, or null for an unknown value.
     */
    public static String getSign(String value) {
        AttBizItemtypeEnum type = of(value);
        return type == null ? null : type.sign;
    }
}
