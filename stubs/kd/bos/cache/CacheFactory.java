/*
 * Stand-in for the platform's CacheFactory: hands out the shared in-memory distributed region of
 * a name and the local memory cache of an account and type, the same one again on later calls.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String type, CacheConfigInfo info) {
        return localCaches.computeIfAbsent(accountId + "." + type, k -> new LocalMemoryCache(info));
    }
}
