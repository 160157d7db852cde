// Stand-in for the payroll library's array helpers.
package kd.swc.hsbp.common.util;

import java.util.StringJoiner;

public final class SWCArrayUtils {
    private SWCArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** The elements' texts joined by the separator. */
    public static String objectArray2String(Object[] array, String separator) {
        StringJoiner joiner = new StringJoiner(separator);
        for (Object o : array) {
            joiner.add(String.valueOf(o));
        }
        return joiner.toString();
    }
}
