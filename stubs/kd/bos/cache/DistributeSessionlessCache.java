/*
 * Stand-in for the platform's distributed cache server: one in-memory region shared by the whole
 * JVM, holding a map of keys to values under each type (root key).
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

    public String get(String type, String key) {
        Map<String, String> values = types.get(type);
        return values == null ? null : values.get(key);
    }

    public void put(String type, String key, String value) {
        types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    public void remove(String type, String key) {
        Map<String, String> values = types.get(type);
        if (values != null) {
            values.remove(key);
        }
    }

    public void remove(String type) {
        types.remove(type);
    }
}
