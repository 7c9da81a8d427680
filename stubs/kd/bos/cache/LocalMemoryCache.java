/*
 * Stand-in for the platform's LocalMemoryCache: an in-process map that drops an entry once its
 * timeout in seconds has passed, and the least recently used entry beyond the item limit.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final long timeoutMillis;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(CacheConfigInfo info) {
        this.timeoutMillis = info.getTimeout() * 1000L;
        this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > info.getMaxItemSize();
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutMillis});
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }
}
