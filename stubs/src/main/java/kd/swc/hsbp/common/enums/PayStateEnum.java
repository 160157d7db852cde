// Stand-in for the payroll library's pay detail states of a calculation person, by code.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0"), UNPAY("1"), PAID("3"), PAYFAIL("4"),
    PAYING("2"), PREPAREPAY("5");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
