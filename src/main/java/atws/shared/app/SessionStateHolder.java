package atws.shared.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the screens keep for the length of one session (cleared when the login flow restarts).
 */
public class SessionStateHolder {

    private final Map<String, Object> m_values = new HashMap<>();

    public synchronized Object get(String key) {
        return m_values.get(key);
    }

    public synchronized void put(String key, Object value) {
        m_values.put(key, value);
    }

    public synchronized void reset() {
        m_values.clear();
    }
}
