// Stand-in for the payroll library's data types of salary items and tax fields, with the ids of
// their hsbs_datatype rows.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    NUMBERIC(1010L), AMOUNT(1020L), TEXT(1030L), INTEGER(1040L), DATE(1050L), LONG(1060L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }

    /** The data type of a type code (the constant's name, in any case), or null. */
    public static DataTypeEnum getDataType(String code) {
        for (DataTypeEnum type : values()) {
            if (type.name().equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
