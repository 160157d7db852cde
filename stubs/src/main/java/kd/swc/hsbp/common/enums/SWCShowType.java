// Stand-in for the payroll library's show types of item data types.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("text"),
    NUM("num"),
    AMOUNT("amount"),
    DATE("date");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
