// Stand-in for the payroll library's list helpers.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public final class SWCListUtils {
    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
