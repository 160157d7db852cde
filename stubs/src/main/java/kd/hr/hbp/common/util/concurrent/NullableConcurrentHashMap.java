// Stand-in for the HR library's concurrent map that also holds null values; the host runs one
// request at a time, so a synchronized hash map does the work.
package kd.hr.hbp.common.util.concurrent;

import java.util.HashMap;

public class NullableConcurrentHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashMap(boolean nullable) {
        super();
    }

    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        super(initialCapacity);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }
}
