package atws.activity.trades;

import android.view.View;

import atws.shared.ui.table.TextColumn;
import data.rows.OrderRowModel;

/**
 * A column of the trades table: the text of a trade row's execution (getText); summary rows show none.
 */
public abstract class TradeColumn extends TextColumn {

    public TradeColumn(String name, int weight, int minChars, String title) {
        super(name, weight, minChars, title);
    }

    protected abstract String getText(TradeRow row);

    /** The value the rows sort by; the text unless the column says otherwise. */
    protected Object getRawValue(TradeRow row) {
        return getText(row);
    }

    @Override
    public Object getValue(OrderRowModel row) {
        return ((TradeRow) row).isTrade() ? getText((TradeRow) row) : null;
    }

    /** The cell of the action column: the text field of its layout, coloured by the trade's side. */
    public static class ActionCellHolder extends TextColumnHolder {

        public ActionCellHolder(TradeColumn column, View view, int layoutId, int textFieldId, View cell) {
            super(cell);
        }

        @Override
        public void bind(OrderRowModel row) {
            super.bind(row);
            TradeRow trade = (TradeRow) row;
            if (trade.isTrade()) {
                getTextView().setTextColor(atws.shared.util.ViewUtils.getColor(view().getContext(),
                        trade.getOrderSide().isSell() ? atws.app.R.color.order_side_sell : atws.app.R.color.order_side_buy));
            }
        }
    }
}
