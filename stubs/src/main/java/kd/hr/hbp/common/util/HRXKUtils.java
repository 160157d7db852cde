// Stand-in for the HR library's environment check: whether this is the XK (cloud star) edition,
// set by the system property "kd.hr.xk".
package kd.hr.hbp.common.util;

public final class HRXKUtils {
    private HRXKUtils() {
    }

    public static boolean isXKEnvironment() {
        return Boolean.getBoolean("kd.hr.xk");
    }
}
