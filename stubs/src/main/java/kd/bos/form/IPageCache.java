// Stand-in for the platform's page cache: string values kept for one page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    void saveChanges();

    /** A large value; the host keeps it like any other. */
    default String getBigObject(String key) {
        return get(key);
    }

    default void putBigObject(String key, String value) {
        put(key, value);
    }

    /** Removes every key given. */
    default void batchRemove(java.util.List<String> keys) {
        keys.forEach(this::remove);
    }
}
