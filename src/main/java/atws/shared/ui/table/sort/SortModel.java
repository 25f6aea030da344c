package atws.shared.ui.table.sort;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableListener;

/**
 * The sort state of a table: the column it is sorted by and the direction. A tap on a sortable
 * column's header sorts by it (ascending first, then flips); the table listener is told so it can
 * rebuild its sorted rows. Special rows keep their order after the others.
 */
public class SortModel<RowType> {
    private final TableListener<RowType> m_listener;
    private TableColumn<RowType> m_column;
    private boolean m_ascending = true;

    public SortModel(Context context, TableListener<RowType> listener) {
        m_listener = listener;
    }

    public TableColumn<RowType> getColumn() {
        return m_column;
    }

    /**
     * Sort column name and direction, e.g. "LAST_asc"; null while unsorted.
     */
    public String getKey() {
        return m_column == null ? null : m_column.getName() + (m_ascending ? "_asc" : "_desc");
    }

    public void bindHeaderCell(final TextView headerCell, final TableColumn<RowType> column) {
        if (column.comparator() == null) {
            headerCell.setOnClickListener(null);
            headerCell.setClickable(false);
            return;
        }
        headerCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean asc = column.equals(m_column) ? Boolean.valueOf(!m_ascending) : Boolean.TRUE;
                toggleSort(column, asc, false);
            }
        });
    }

    /**
     * Sorts by column in the given direction (null keeps the current one); a null column means unsorted.
     */
    public void toggleSort(TableColumn<RowType> column, Boolean asc, boolean shifted) {
        m_column = column == null || column.comparator() == null ? null : column;
        if (asc != null) {
            m_ascending = asc;
        }
        if (m_column != null) {
            m_listener.onSortChanged(m_column, m_ascending, shifted);
        }
    }

    public void clear(List<RowType> rows) {
        m_column = null;
        m_ascending = true;
    }

    public List<RowType> sort(List<RowType> rows) {
        return sortCopy(rows);
    }

    public List<RowType> sortCopy(List<RowType> rows) {
        List<RowType> normal = new ArrayList<>();
        List<RowType> special = new ArrayList<>();
        for (RowType row : rows) {
            (m_listener.isSpecialRow(row) ? special : normal).add(row);
        }
        Comparator<RowType> c = m_column == null ? null : m_column.comparator();
        if (c != null) {
            Collections.sort(normal, m_ascending ? c : Collections.reverseOrder(c));
        }
        normal.addAll(special);
        return normal;
    }

    @Override
    public String toString() {
        return "SortModel[" + getKey() + "]";
    }
}
