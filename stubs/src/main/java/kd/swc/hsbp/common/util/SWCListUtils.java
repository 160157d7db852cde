// Stand-in for the payroll library's list helpers.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class SWCListUtils {
    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> values) {
        return !isEmpty(values);
    }

    /** The values' texts joined by the separator. */
    public static String join(Collection<?> values, String separator) {
        return values == null ? "" : values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    /** The values cut into lists of at most size elements, in order. */
    public static <T> List<List<T>> split(List<T> values, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < values.size(); i += size) {
            parts.add(new ArrayList<>(values.subList(i, Math.min(values.size(), i + size))));
        }
        return parts;
    }
}
