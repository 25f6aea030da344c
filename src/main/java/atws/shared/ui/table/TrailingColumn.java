package atws.shared.ui.table;

import android.view.Gravity;

import atws.shared.activity.scanners.ScannerQuotesModel;
import data.rows.OrderRowModel;

/**
 * The last column of a scanner's table: the row's quote (last price and change).
 */
public class TrailingColumn extends TableColumn.TextColumn<OrderRowModel> {
    public TrailingColumn() {
        super("quote", 50, Gravity.END, row -> row instanceof ScannerQuotesModel.Row ? ((ScannerQuotesModel.Row) row).quote() : null, "Last");
    }
}
