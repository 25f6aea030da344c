package atws.shared.columns;

import java.util.List;

import atws.shared.ui.table.TableColumn;

/**
 * Whether a table lets the user choose its columns, which its cells show by a marker.
 */
public class ColumnSelection {
    private ColumnSelection() {
    }

    public static <T> boolean isEnabledFor(List<TableColumn<T>> columns) {
        return columns != null && columns.size() > 1;
    }
}
