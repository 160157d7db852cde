// Stand-in for the HR library's immutable set helper, on the served guava.
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class ImmutableSetUtil {
    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> of(T... values) {
        return ImmutableSet.copyOf(values);
    }
}
