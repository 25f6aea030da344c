package atws.shared.ui.table;

import java.util.ArrayList;
import java.util.List;

import atws.activity.trades.ActionColumn;
import atws.activity.trades.AvgPriceColumn;
import atws.activity.trades.CommissionColumn;
import atws.activity.trades.ExchangeColumn;
import atws.activity.trades.QuantityColumn;
import atws.activity.trades.TradeDescriptionTable;
import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import data.rows.OrderRowModel;

/**
 * The columns of the trades table: the description of the traded contract stays fixed, the side,
 * quantity, price, exchange and commission follow. One model serves every trades screen, so a
 * choice made in the column chooser shows on all of them.
 */
public final class ColumnsRegistry {
    private ColumnsRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static ColumnsModel<OrderRowModel> getColumnsModel() {
        return ColumnsModelRegistry.instance().getModel("TRADES", "TRADES");
    }

    /** A new trades table's columns (the ColumnDescriptors of "TRADES"). */
    static ColumnsModel<OrderRowModel> createTradesColumns(String name) {
        List<TableColumn<OrderRowModel>> fixed = new ArrayList<>();
        fixed.add(new TradeDescriptionTable(new String[]{ResourceStrings.getString(R.string.DESCRIPTION)}));
        List<TableColumn<OrderRowModel>> scrollable = new ArrayList<>();
        scrollable.add(new ActionColumn());
        scrollable.add(new QuantityColumn());
        scrollable.add(new AvgPriceColumn());
        scrollable.add(new ExchangeColumn());
        scrollable.add(new CommissionColumn());
        return new ColumnsModel<>(name, fixed, scrollable);
    }
}
