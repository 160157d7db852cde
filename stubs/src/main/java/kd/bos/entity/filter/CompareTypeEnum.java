// Stand-in for the platform's filter compare types, by id.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67", "="), NOTEQUAL("83", "!="), IN("17", "in"), NOTIN("18", "not in"), LIKE("59", "like");

    private final String id;
    private final String operator;

    CompareTypeEnum(String id, String operator) {
        this.id = id;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    /** Host: the query operator of this compare type. */
    public String getOperator() {
        return operator;
    }

    /** Host: the compare type with this id, or null. */
    public static CompareTypeEnum byId(String id) {
        for (CompareTypeEnum t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
