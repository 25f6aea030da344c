package atws.shared.news;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The parts of a news table: its list and the adapter the list shows.
 */
public class NewsTableParts {
    private final Table m_table;
    private final ListAdapter m_adapter;

    public NewsTableParts(ListView list, ListAdapter adapter) {
        m_table = new Table(list);
        m_adapter = adapter;
    }

    public Table table() {
        return m_table;
    }

    public ListAdapter adapter() {
        return m_adapter;
    }

    /** The table's view. */
    public static class Table {
        private final ListView m_list;

        Table(ListView list) {
            m_list = list;
        }

        public ListView listView() {
            return m_list;
        }
    }
}
