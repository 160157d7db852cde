// Stand-in for the payroll library's show/storage type of a data type: text, number, amount or date.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("text"),
    NUM("number"),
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
