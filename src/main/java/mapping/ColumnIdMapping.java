package mapping;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the app's table column keys to the column ids of the web apps, as read from the "columns" array of
 * the columns descriptor (columns.json): entries {"key": column key, "id": web app id}.
 */
public class ColumnIdMapping {

    /** One column: its web app id. */
    public static class ColumnIdEntry {
        private final String m_key;
        private final Object m_id;

        public ColumnIdEntry(String key, Object id) {
            m_key = key;
            m_id = id;
        }

        public String getKey() {
            return m_key;
        }

        public Object getId() {
            return m_id;
        }
    }

    private static volatile ColumnIdMapping s_instance = new ColumnIdMapping();
    private final Map<String, ColumnIdEntry> m_entries = new HashMap<String, ColumnIdEntry>();

    public static ColumnIdMapping getInstance() {
        return s_instance;
    }

    /** Replaces the mapping with the one in the descriptor text. */
    public static void init(String descriptor) throws JSONException {
        ColumnIdMapping m = new ColumnIdMapping();
        JSONArray columns = new JSONObject(descriptor).optJSONArray("columns");
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject c = columns.optJSONObject(i);
                String key = c != null ? c.optString("key", c.optString("name", null)) : null;
                if (key != null && c.has("id")) {
                    m.m_entries.put(key, new ColumnIdEntry(key, c.get("id")));
                }
            }
        }
        s_instance = m;
    }

    public Map<String, ColumnIdEntry> getEntries() {
        return m_entries;
    }
}
