package atws.shared.ui.table;

import data.rows.OrderRowModel;

/**
 * A column whose header sorts the table: each press moves to the next sort field (cycleSortField),
 * and rows compare by getSortValue.
 */
public interface SortableColumn {
    Integer[] getDefaultSortColumns();

    String getColumnName();

    boolean isSortNone();

    void resetSort();

    void cycleSortField();

    Object getSortValue(OrderRowModel row);

    boolean isSortable();
}
