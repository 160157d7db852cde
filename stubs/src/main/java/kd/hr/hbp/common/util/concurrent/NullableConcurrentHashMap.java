// Stand-in for the HR library's thread-safe map that also takes null keys and values: a
// synchronized map over a LinkedHashMap.
package kd.hr.hbp.common.util.concurrent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.HashMap;

public class NullableConcurrentHashMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashMap(int initialCapacity, boolean allowNull) {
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

    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> m) {
        super.putAll(m);
    }

    @Override
    public synchronized V remove(Object key) {
        return super.remove(key);
    }

    public NullableConcurrentHashMap(boolean nullable) {
        super();
    }
}
