// Stand-in for the payroll library's calculation constants: up to how many persons the certificate check runs while the user waits.
package kd.swc.hsbp.common.constants;

public final class CalConstants {
    public static final Integer SYN_CHECK_CERT_MAX_KEY = 10000;

    private CalConstants() {
    }
}
