// Stand-in for the payroll library's base helper: whether a value is empty (null, blank text, no
// elements).
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.Map;

public final class SWCBaseUtils {
    private SWCBaseUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }
}
