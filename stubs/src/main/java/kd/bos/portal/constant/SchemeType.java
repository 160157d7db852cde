// Stand-in for the portal's home page scheme kinds, with the value stored in portal_scheme.schemetype.
package kd.bos.portal.constant;

public enum SchemeType {
    SysDefScheme("0"), UserScheme("1"), GroupScheme("2");

    private final String value;

    SchemeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
