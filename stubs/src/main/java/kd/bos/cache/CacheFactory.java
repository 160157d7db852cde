// Stand-in for the platform's cache factory: the host's temporary file cache.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
    private static final java.util.Map<String, DistributeSessionlessCache> REGIONS = new java.util.HashMap<>();

    static {
        kd.bos.host.Host.onReset(REGIONS::clear);
    }

    /** A shared cache region of the host run. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        synchronized (REGIONS) {
            return REGIONS.computeIfAbsent(region, DistributeSessionlessCache::new);
        }
    }
}
