package atws.shared.ui.table;

import android.view.Gravity;

import data.rows.OrderRowModel;

/**
 * The first column of a quotes table: the row's name (its symbol).
 */
public class LeadingColumn extends TableColumn.TextColumn<OrderRowModel> {
    public LeadingColumn() {
        super("name", 50, Gravity.START, OrderRowModel::getDisplayName, "Symbol");
    }
}
