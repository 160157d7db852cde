// Stand-in for the payroll library's application cache contract.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);

    void clear();

    void put(String key, Object value, int timeoutSeconds);
}
