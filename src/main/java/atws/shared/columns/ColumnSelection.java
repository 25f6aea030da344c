package atws.shared.columns;

import java.util.List;
import java.util.Map;

import atws.shared.ui.table.ColumnDescriptors;
import atws.shared.ui.table.TableColumn;
import mapping.ColumnIdMapping;

/**
 * A column the user chose for a table, by its key or by the column id of the web apps (columns.json); and whether
 * a table lets the user choose its columns, which its cells show by a marker.
 */
public class ColumnSelection {
    private final TableColumn<?> m_column;

    /**
     * @param name the column's key, or its web app id
     * @param descriptors the columns of the table's kind
     */
    public ColumnSelection(String name, ColumnDescriptors descriptors) {
        String key = name;
        for (Map.Entry<String, ColumnIdMapping.ColumnIdEntry> e : ColumnIdMapping.getInstance().getEntries().entrySet()) {
            if (String.valueOf(e.getValue().getId()).equals(name)) {
                key = e.getKey();
            }
        }
        m_column = descriptors.createModel(null).findColumn(key);
    }

    /** The column; null when the table has none of that name. */
    public TableColumn<?> getColumn() {
        return m_column;
    }

    public static <T> boolean isEnabledFor(List<TableColumn<T>> columns) {
        return columns != null && columns.size() > 1;
    }

    @Override
    public String toString() {
        return String.valueOf(m_column);
    }
}
