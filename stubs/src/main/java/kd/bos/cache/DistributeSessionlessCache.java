// Stand-in for the platform's shared cache region: typed maps of values, kept for the host run.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Host;

public class DistributeSessionlessCache {
    private final String region;
    private final Map<String, Map<String, String>> values = new HashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public void put(String type, String key, String value) {
        values.computeIfAbsent(type, t -> new HashMap<>()).put(key, value);
    }

    public String get(String type, String key) {
        Map<String, String> m = values.get(type);
        return m == null ? null : m.get(key);
    }

    public void remove(String type, String key) {
        Map<String, String> m = values.get(type);
        if (m != null) {
            m.remove(key);
        }
        // Unlike the platform's cache, each removal is also written to the host log.
        Host.log("cache " + region, "remove " + type, key);
    }
}
