// Stand-in for the payroll library's array helpers.
package kd.swc.hsbp.common.util;

public final class SWCArrayUtils {
    private SWCArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
