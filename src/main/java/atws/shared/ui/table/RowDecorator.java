package atws.shared.ui.table;

import android.view.View;

/**
 * Marks a table's selected row (its view shows activated).
 */
public class RowDecorator {
    public void decorate(View row, boolean selected) {
        row.setActivated(selected);
    }
}
