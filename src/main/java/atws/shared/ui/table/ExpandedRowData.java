package atws.shared.ui.table;

import java.util.Collections;
import java.util.Map;

/**
 * Extra values shown under an expanded table row, keyed by the row key (conid and exchange).
 */
public class ExpandedRowData {
    private final String m_key;
    private final Map<String, String> m_values;

    public ExpandedRowData(String key, Map<String, String> values) {
        m_key = key;
        m_values = values == null ? Collections.<String, String>emptyMap() : values;
    }

    public String getKey() {
        return m_key;
    }

    public Map<String, String> getValues() {
        return m_values;
    }

    @Override
    public String toString() {
        return "ExpandedRowData[" + m_key + " " + m_values + "]";
    }
}
