// Stand-in for the HR library's immutable set builder: guava's ImmutableSet, served by Maven Central.
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class ImmutableSetUtil {
    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        return ImmutableSet.copyOf(elements);
    }

    @SafeVarargs
    public static <T> Set<T> of(T e1, T e2, T e3, T e4, T e5, T e6, T... others) {
        return ImmutableSet.of(e1, e2, e3, e4, e5, e6, others);
    }
}
