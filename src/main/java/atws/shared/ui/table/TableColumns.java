package atws.shared.ui.table;

import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.AbstractDataItem;

/**
 * Columns models of the tables whose columns are defined in the app (used when the server sends
 * none).
 */
public class TableColumns {
    private static ColumnsModel<AbstractDataItem> s_portfolio;

    private TableColumns() {
    }

    /**
     * The portfolio table: the position's name (fixed), then its main and secondary values.
     */
    public static synchronized ColumnsModel<AbstractDataItem> getPortfolioColumns() {
        if (s_portfolio == null) {
            List<TableColumn<AbstractDataItem>> fixed = new ArrayList<>();
            fixed.add(new TableColumn.TextColumn<AbstractDataItem>("POSITION", 40, Gravity.START, AbstractDataItem::getDisplayName, "Position"));
            List<TableColumn<AbstractDataItem>> columns = new ArrayList<>();
            columns.add(new TableColumn.TextColumn<AbstractDataItem>("VALUE", 30, Gravity.END, AbstractDataItem::getPrimaryText, "Value"));
            columns.add(new TableColumn.TextColumn<AbstractDataItem>("DETAILS", 30, Gravity.END, AbstractDataItem::getSecondaryText, "Details"));
            s_portfolio = new ColumnsModel<>("PORTFOLIO", fixed, columns);
        }
        return s_portfolio;
    }
}
