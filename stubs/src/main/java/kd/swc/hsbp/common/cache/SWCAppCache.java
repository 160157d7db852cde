// Stand-in for the payroll library's application cache: values are kept as JSON text in the host
// run's cache of the app, as a shared cache would hold them, and read back into the asked type.
package kd.swc.hsbp.common.cache;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

public final class SWCAppCache implements ISWCAppCache {
    private final String appId;

    private SWCAppCache(String appId) {
        this.appId = appId;
    }

    public static ISWCAppCache get(String appId) {
        return new SWCAppCache(appId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        Map<String, Object> cache = Host.appCache(appId);
        Object v = cache.get(key);
        if (v == null) {
            return null;
        }
        if (type == String.class || v instanceof byte[]) {
            return type.cast(v);
        }
        if (java.util.Collection.class.isAssignableFrom(type)) {
            // A shared cache gives back the longs it was given (ids), not the JSON's small integers.
            java.util.Collection<Object> c = (java.util.Collection<Object>) JSON.parseObject(v.toString(), type);
            if (c == null) {
                return null;
            }
            java.util.List<Object> items = new java.util.ArrayList<>(c);
            c.clear();
            items.forEach(o -> c.add(o instanceof Integer ? Long.valueOf((Integer) o) : o));
            return type.cast(c);
        }
        return JSON.parseObject(v.toString(), type);
    }

    @Override
    public void put(String key, Object value) {
        Host.appCache(appId).put(key, value instanceof String ? value : JSON.toJSONString(value));
    }

    @Override
    public void remove(String key) {
        Host.appCache(appId).remove(key);
    }

    @Override
    public void clear() {
        Host.appCache(appId).clear();
    }

    /** Keeps the value for the run; bytes are kept as they are, the time-out does not apply in the host run. */
    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        Host.appCache(appId).put(key, value instanceof byte[] ? value : value instanceof String ? value
            : JSON.toJSONString(value));
    }
}
