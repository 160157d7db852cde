// Stand-in for the HR library's thread-safe set that also takes null: a synchronized LinkedHashSet.
package kd.hr.hbp.common.util.concurrent;

import java.util.LinkedHashSet;

public class NullableConcurrentHashSet<E> extends LinkedHashSet<E> {
    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashSet(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public synchronized boolean add(E e) {
        return super.add(e);
    }

    @Override
    public synchronized boolean contains(Object o) {
        return super.contains(o);
    }

    @Override
    public synchronized boolean remove(Object o) {
        return super.remove(o);
    }
}
