// Stand-in for the payroll library's salary slip states of a calculation record (field salarystatus).
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    UNRELEASE("0"),
    RELEASEING("1"),
    RELEASED("2"),
    RECOVEREING("3"),
    RECOVERED("4"),
    INVALID("5"),
    NORELEASE("6");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
