package atws.shared.ui.table;

/**
 * A table adapter backed by a model that it can be told to refresh from.
 */
public interface TableModelAdapter extends TableAdapterBase {
    void notifyColumnsChanged();
}
