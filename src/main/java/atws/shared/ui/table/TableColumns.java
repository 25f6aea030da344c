package atws.shared.ui.table;

import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.AbstractDataItem;
import messages.fields.FieldKeys;

/**
 * Columns models of the tables whose columns are defined in the app (used when the server sends
 * none).
 */
public class TableColumns {
    private TableColumns() {
    }

    /**
     * The portfolio table: the position's name (fixed; a derivative's with its underlying's symbol, as
     * its details name it), then its size, market value and P&L.
     */
    public static ColumnsModel<AbstractDataItem> getPortfolioColumns() {
        return ColumnsModelRegistry.instance().getModel("PORTFOLIO", "PORTFOLIO");
    }

    /** A new portfolio table's columns (the ColumnDescriptors of "PORTFOLIO"). */
    static ColumnsModel<AbstractDataItem> createPortfolioColumns(String name) {
        List<TableColumn<AbstractDataItem>> fixed = new ArrayList<>();
        fixed.add(new TableColumn.TextColumn<AbstractDataItem>("POSITION", 40, Gravity.START, r -> r.getContract() != null && r.getContract().hasUnderlying() ? r.getDescription() : r.getDisplayName(), "Instrument"));
        List<TableColumn<AbstractDataItem>> columns = new ArrayList<>();
        columns.add(column("POSITION_SIZE", FieldKeys.POSITION, "Position"));
        columns.add(column("MARKET_VALUE", FieldKeys.MARKET_VALUE, "Mkt Value"));
        columns.add(column("UNREALIZED_PNL", FieldKeys.UNREALIZED_PNL, "Unrlzd P&L"));
        columns.add(column("DAILY_PNL", FieldKeys.DAILY_PNL, "Daily P&L"));
        return new ColumnsModel<>(name, fixed, columns);
    }

    /** A column showing a row's text of a field (a position's column texts are kept by field tag). */
    static TableColumn<AbstractDataItem> column(String id, FieldKeys.Key<?> field, String title) {
        return new TableColumn.TextColumn<AbstractDataItem>(id, 15, Gravity.END, r -> r.loadText(field.getKey(), null), title);
    }
}
