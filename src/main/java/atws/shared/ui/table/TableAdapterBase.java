package atws.shared.ui.table;

/**
 * A table adapter that a table screen binds to its list view and rebinds after a change of columns
 * or data source.
 */
public interface TableAdapterBase {
    void rebind();

    /** The table was bound to its list (or unbound from it). */
    default void onBind() {
        rebind();
    }

    default void onUnbind() {
    }
}
