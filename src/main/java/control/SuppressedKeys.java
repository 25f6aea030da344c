package control;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keys of the dialogs the user chose not to see again in this session.
 */
public class SuppressedKeys {
    private static final Set<String> s_keys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static void recordKey(String key) {
        if (key != null) {
            s_keys.add(key);
        }
    }

    public static boolean isSuppressed(String key) {
        return key != null && s_keys.contains(key);
    }
}
