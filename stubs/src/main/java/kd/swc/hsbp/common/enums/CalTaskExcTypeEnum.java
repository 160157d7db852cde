// Stand-in for the payroll library's kinds of calculation task exceptions: persons to add, to delete or to update.
package kd.swc.hsbp.common.enums;

public enum CalTaskExcTypeEnum {
    ADD("1"), DELETE("2"), UPDATE("3");

    private final String code;

    CalTaskExcTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
