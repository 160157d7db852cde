// Stand-in for the payroll library's kinds of pay detail creation: normal calculation results or on-hold release.
package kd.swc.hsbp.common.enums;

public enum CreatePayDetailType {
    NORMAL, ONHOLD_RELEASE
}
