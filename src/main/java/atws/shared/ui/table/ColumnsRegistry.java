package atws.shared.ui.table;

import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

import app.executions.Execution;
import atws.activity.trades.TradeRow;

/**
 * The columns of the trades table: the symbol stays fixed on the left, side, size, price,
 * exchange and time scroll. One model serves every trades screen, so a choice made in the
 * column chooser shows on all of them.
 */
public final class ColumnsRegistry {
    private static ColumnsModel<TradeRow> s_trades;

    private ColumnsRegistry() {
    }

    public static synchronized ColumnsModel<TradeRow> getColumnsModel() {
        if (s_trades == null) {
            List<TableColumn<TradeRow>> fixed = new ArrayList<>();
            fixed.add(new TableColumn.TextColumn<TradeRow>("t.sym", 30, Gravity.START, TradeRow::getDisplayName, "Symbol"));
            List<TableColumn<TradeRow>> scrollable = new ArrayList<>();
            scrollable.add(new TableColumn.TextColumn<TradeRow>("t.ac", 14, Gravity.START, TradeRow::getSideText, "Action"));
            scrollable.add(new TableColumn.TextColumn<TradeRow>("t.qty", 14, Gravity.END, row -> text(row, Execution::getFormattedSize), "Size"));
            scrollable.add(new TableColumn.TextColumn<TradeRow>("t.px", 14, Gravity.END, row -> text(row, Execution::getLast), "Price"));
            scrollable.add(new TableColumn.TextColumn<TradeRow>("t.ex", 14, Gravity.START, row -> text(row, Execution::getExchange), "Exchange"));
            scrollable.add(new TableColumn.TextColumn<TradeRow>("t.tm", 14, Gravity.END, row -> text(row, Execution::getTradeTime), "Time"));
            s_trades = new ColumnsModel<>("TRADES", fixed, scrollable);
        }
        return s_trades;
    }

    private static CharSequence text(TradeRow row, java.util.function.Function<Execution, String> field) {
        Execution execution = row == null ? null : row.getExecution();
        return execution == null ? null : field.apply(execution);
    }
}
