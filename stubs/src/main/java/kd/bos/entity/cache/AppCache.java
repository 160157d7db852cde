// Stand-in for the platform's application cache: values kept as JSON text in the host run's cache
// of the given region (an app or a page id), and read back into the asked type.
package kd.bos.entity.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

public final class AppCache implements IAppCache {
    private final String region;

    private AppCache(String region) {
        this.region = region;
    }

    public static IAppCache get(String region) {
        return new AppCache(region);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object v = Host.appCache(region).get(key);
        if (v == null) {
            return null;
        }
        return type == String.class ? type.cast(v) : JSON.parseObject(v.toString(), type);
    }

    @Override
    public void put(String key, Object value) {
        Host.appCache(region).put(key, value instanceof String ? value : JSON.toJSONString(value));
    }

    @Override
    public void remove(String key) {
        Host.appCache(region).remove(key);
    }
}
