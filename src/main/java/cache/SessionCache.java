package cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept for the current session only; a new login resets them.
 */
public class SessionCache {
    private static final ConcurrentHashMap<String, Object> s_values = new ConcurrentHashMap<String, Object>();

    public static Object get(String key) {
        return s_values.get(key);
    }

    public static void put(String key, Object value) {
        if (value == null) {
            s_values.remove(key);
        } else {
            s_values.put(key, value);
        }
    }

    public static void reset() {
        s_values.clear();
    }
}
