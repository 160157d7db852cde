// Stand-in for the platform's application cache: the host run's cache of one app.
package kd.bos.entity.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

public final class AppCache implements IAppCache {
    private final String appId;

    private AppCache(String appId) {
        this.appId = appId;
    }

    public static IAppCache get(String appId) {
        return new AppCache(appId);
    }

    @Override
    public void put(String key, Object value) {
        Host.appCache(appId).put(key, value instanceof String ? value : JSON.toJSONString(value));
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object v = Host.appCache(appId).get(key);
        if (v == null || type == String.class) {
            return type.cast(v);
        }
        return JSON.parseObject(v.toString(), type);
    }

    @Override
    public void remove(String key) {
        Host.appCache(appId).remove(key);
    }
}
