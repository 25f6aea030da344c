package atws.shared.ui.table.layout;

import atws.shared.R;

/**
 * The layouts of a table's text cells: NUMERIC puts its number at the end of the cell.
 */
public final class CellLayouts {
    public static final int NUMERIC = R.layout.table_numeric_cell;

    private CellLayouts() {
    }
}
