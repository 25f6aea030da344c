package atws.shared.ui.table;

/**
 * What the tables' recycler view (OneWayScrollPaceableRecyclerView) tells of a tap on a row.
 */
public final class TableRecyclerView {
    private TableRecyclerView() {
    }

    public interface OnRowClickListener extends BaseFixedColumnTableRowAdapter.RowClickListener {
    }
}
