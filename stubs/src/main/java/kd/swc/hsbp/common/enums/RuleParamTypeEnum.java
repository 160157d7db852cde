// Stand-in for the payroll library's data types of a rule condition's parameter.
package kd.swc.hsbp.common.enums;

public enum RuleParamTypeEnum {
    BOOLEAN("BOOLEAN"), NUMBER("NUMBER"), STRING("STRING"), DATE("DATE"), ENUM("ENUM"),
    DYNAMICOBJECT("DYNAMICOBJECT"), ADMINORG("ADMINORG");

    private final String value;

    RuleParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
