// Stand-in for the payroll library's object helpers.
package kd.swc.hsbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class SWCObjectUtils {
    private SWCObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !ObjectUtils.isEmpty(value);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
