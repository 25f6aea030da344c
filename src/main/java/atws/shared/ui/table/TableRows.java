package atws.shared.ui.table;

/**
 * The rows of a table.
 */
public final class TableRows {
    private TableRows() {
    }

    /** A row view that tells whether it is checked. */
    public interface TableRowCallback {
        boolean isChecked();
    }
}
