// Stand-in for the payroll library's pay hold states ("缓" on hold, "停" stopped), by code.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_RELEASE(0), STATUS_ONHOLD(1), STATUS_STOPPAY(2),
    STATUS_SAVE(4),
    STATUS_TOPAY(3),
    ABANDON(6);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
