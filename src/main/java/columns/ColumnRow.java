package columns;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The column values (by ColumnIds id) of one market data session, e.g. one quote.
 */
public class ColumnRow {
    private final String m_id;
    private final Map<Integer, String> m_values = new LinkedHashMap<>();

    public ColumnRow(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    public String get(int columnId) {
        return m_values.get(columnId);
    }

    public void put(int columnId, String value) {
        m_values.put(columnId, value);
    }

    @Override
    public String toString() {
        return m_id + m_values;
    }
}
