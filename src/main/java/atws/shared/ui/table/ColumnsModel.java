package atws.shared.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import atws.shared.columns.ColumnSelection;

/**
 * The columns a table shows: fixed ones (always on the left), optional fixed extra ones and the
 * horizontally scrollable ones, chosen from the columns that the table kind offers. The version
 * grows with each change so headers know when to rebuild.
 */
public class ColumnsModel<RowType> {
    private final LayoutInfo m_layoutInfo;
    private final List<TableColumn<RowType>> m_fixed;
    private final List<TableColumn<RowType>> m_fixedExtra = new ArrayList<>();
    private final List<TableColumn<RowType>> m_available;
    private final List<TableColumn<RowType>> m_scrollable = new ArrayList<>();
    private final List<String> m_defaultKeys = new ArrayList<>();
    private boolean m_hasHeaders = true;
    private boolean m_chosen;
    private String m_layoutType;
    private int m_version;

    public ColumnsModel(String name, List<TableColumn<RowType>> fixed, List<TableColumn<RowType>> available) {
        m_layoutInfo = new LayoutInfo(name);
        m_fixed = new ArrayList<>(fixed);
        m_available = new ArrayList<>(available);
        m_scrollable.addAll(available);
        for (TableColumn<RowType> c : available) {
            m_defaultKeys.add(c.getName());
        }
    }

    public LayoutInfo getLayoutInfo() {
        return m_layoutInfo;
    }

    public String getName() {
        return m_layoutInfo.getName();
    }

    public List<TableColumn<RowType>> getFixedColumns() {
        return m_fixed;
    }

    public List<TableColumn<RowType>> getFixedExtraColumns() {
        return m_fixedExtra;
    }

    public List<TableColumn<RowType>> getScrollableColumns() {
        return m_scrollable;
    }

    /** The columns shown besides the chosen ones (the fixed extra ones). */
    public List<TableColumn<RowType>> getAvailableColumns() {
        return Collections.unmodifiableList(m_fixedExtra);
    }

    public List<TableColumn<RowType>> getColumns() {
        List<TableColumn<RowType>> all = new ArrayList<>(m_fixed);
        all.addAll(m_fixedExtra);
        all.addAll(m_scrollable);
        return all;
    }

    public TableColumn<RowType> findColumn(String key) {
        if (key == null) {
            return null;
        }
        for (TableColumn<RowType> c : getColumns()) {
            if (key.equals(c.getName())) {
                return c;
            }
        }
        for (TableColumn<RowType> c : m_available) {
            if (key.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    /** The kind of table the columns are of (a ColumnDescriptors key, "WATCHLIST"); null when not known. */
    public String getLayoutType() {
        return m_layoutType;
    }

    public void setLayoutType(String layoutType) {
        m_layoutType = layoutType;
    }

    /** The columns the user chose to show (the scrollable ones). */
    public List<TableColumn<RowType>> getSelectedColumns() {
        return getScrollableColumns();
    }

    /** Shows the chosen columns, in their order. */
    public void setSelectedColumns(List<ColumnSelection> columns) {
        List<String> keys = new ArrayList<>();
        for (ColumnSelection c : columns) {
            keys.add(c.getColumn().getName());
        }
        setScrollableKeys(keys);
        m_chosen = true;
    }

    public List<String> getScrollableKeys() {
        List<String> keys = new ArrayList<>();
        for (TableColumn<RowType> c : m_scrollable) {
            keys.add(c.getName());
        }
        return keys;
    }

    /**
     * Shows the offered columns named by keys, in that order; unknown keys are skipped.
     */
    public void setScrollableKeys(List<String> keys) {
        m_scrollable.clear();
        for (String key : keys) {
            for (TableColumn<RowType> c : m_available) {
                if (java.util.Objects.equals(key, c.getName())) {
                    m_scrollable.add(c);
                }
            }
        }
        m_version++;
    }

    /**
     * The columns the table kind shows by default, unless the user chose others (setSelectedColumns).
     */
    public void initColumns() {
        if (!m_chosen) {
            setScrollableKeys(new ArrayList<>(m_defaultKeys));
        }
    }

    public void clearCache() {
        m_version++;
    }

    public int getVersion() {
        return m_version;
    }

    public boolean hasHeaders() {
        return m_hasHeaders;
    }

    @Override
    public String toString() {
        return "ColumnsModel[" + getName() + " v" + m_version + " " + getScrollableKeys() + "]";
    }

    public static class LayoutInfo {
        private final String m_name;

        public LayoutInfo(String name) {
            m_name = name;
        }

        public String getName() {
            return m_name;
        }
    }
}
