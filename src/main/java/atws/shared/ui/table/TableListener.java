package atws.shared.ui.table;

/**
 * What a table tells its rows' owner: sort and data changes.
 */
public interface TableListener<RowType> {
    boolean isSpecialRow(RowType row);

    boolean onSortChanged(TableColumn<RowType> column, Boolean asc, boolean shifted);

    void onDataChanged();

    default void refreshRows() {
        onDataChanged();
    }

    default void notifyRowsChanged() {
        onDataChanged();
    }
}
