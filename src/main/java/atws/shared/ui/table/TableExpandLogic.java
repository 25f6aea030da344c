package atws.shared.ui.table;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import atws.shared.activity.base.TableDataHandler;
import columns.filter.ColumnFilter;

/**
 * Which rows of a table are expanded (showing their details) and which one is selected; rows are
 * identified by their key. NULL is the logic of tables whose rows do not expand.
 */
public class TableExpandLogic<RowType, K, S> {
    public static final TableExpandLogic NULL = new TableExpandLogic();

    private final Set<String> m_expandedKeys = new HashSet<>();
    private String m_selectedKey;

    public static boolean isEnabled(TableExpandLogic<?, ?, ?> logic) {
        return logic != null && logic != NULL;
    }

    protected String keyOf(RowType row) {
        return row == null ? null : String.valueOf(row);
    }

    public String selectedKey() {
        return m_selectedKey;
    }

    public RowType findSelected(List<RowType> rows) {
        for (RowType row : rows) {
            if (m_selectedKey != null && m_selectedKey.equals(keyOf(row))) {
                return row;
            }
        }
        return null;
    }

    public boolean selectItem(int position, List<RowType> rows) {
        if (position < 0 || position >= rows.size()) {
            return false;
        }
        m_selectedKey = keyOf(rows.get(position));
        TableDataHandler<K, S> handler = getSubscription();
        if (handler != null) {
            handler.setSelected(rows.get(position), true);
        }
        return true;
    }

    /** The data side the selected row is handed to; none by default. */
    protected TableDataHandler<K, S> getSubscription() {
        return null;
    }

    /** A table shown afresh: nothing selected yet. */
    public void initSelection(List<RowType> rows) {
        m_selectedKey = null;
    }

    /** Selects the row with the key; false when there is none. */
    public boolean selectByKey(String key, List<RowType> rows) {
        for (int i = 0; key != null && i < rows.size(); i++) {
            if (key.equals(keyOf(rows.get(i)))) {
                return selectItem(i, rows);
            }
        }
        return false;
    }

    /** The holder of a row's views; a logic whose rows have their own layout makes one. */
    public TableCell rowHolder(View row, RowType model) {
        return createViewHolder(row, model);
    }

    protected TableCell createViewHolder(View row, int viewType) {
        return null;
    }

    protected TableCell createViewHolder(View row, RowType model) {
        return createViewHolder(row, 0);
    }

    /**
     * Expands the row at the position (a tap on a collapsed row asks through
     * BaseFixedColumnTableRowAdapter.isExpandable) and selects it; false when there is no such row.
     */
    public boolean canExpand(int position, List<RowType> rows) {
        if (!isRow(position, rows)) {
            return false;
        }
        m_selectedKey = keyOf(rows.get(position));
        expandToLevel(rows, m_selectedKey, 1);
        return true;
    }

    private static boolean isRow(int position, List<?> rows) {
        return position >= 0 && position < rows.size();
    }

    public boolean isExpandedAt(int position, List<RowType> rows) {
        return isRow(position, rows) && m_expandedKeys.contains(keyOf(rows.get(position)));
    }

    public boolean toggle(int position, List<RowType> rows) {
        if (!isRow(position, rows)) {
            return false;
        }
        String key = keyOf(rows.get(position));
        if (!m_expandedKeys.remove(key)) {
            m_expandedKeys.add(key);
        }
        m_selectedKey = key;
        return true;
    }

    /**
     * Forgets expanded keys whose rows are gone.
     */
    public void refresh(List<RowType> rows) {
        Set<String> present = new HashSet<>();
        for (RowType row : rows) {
            present.add(keyOf(row));
        }
        m_expandedKeys.retainAll(present);
    }

    /**
     * Level 0 collapses the row with the key, any other level expands it.
     */
    public void expandToLevel(List<RowType> rows, String key, int level) {
        if (key == null) {
            return;
        }
        if (level == 0) {
            m_expandedKeys.remove(key);
        } else {
            m_expandedKeys.add(key);
        }
    }

    public void restoreKeyState(String key, List<RowType> rows) {
        if (key != null) {
            m_selectedKey = key;
        }
    }

    public void applyFilter(ColumnFilter filter, List<RowType> rows, ScrollableTableHost host) {
        refresh(rows);
    }

    public TableCell createExpanderCell(View host, int viewType) {
        return null;
    }

    public void onRefresh() {
    }
}
