/*
 * Stand-in for the platform's ThreadCache: a request-scoped cache kept for the current thread; a
 * non-null answer of the loader is kept under its key, a null one is asked for again next time.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<?> loader) {
        Map<String, Object> values = VALUES.get();
        Object value = values.get(key);
        if (value == null) {
            value = loader.get();
            if (value != null) {
                values.put(key, value);
            }
        }
        return value;
    }
}
