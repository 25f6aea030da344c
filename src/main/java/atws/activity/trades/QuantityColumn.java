/*
 * Defines the quantity column, with QTY_ as the short title and QUANTITY as the full title,
 * choosing between the execution's formatted size and its plain size.
 */
package atws.activity.trades;

import utils.AppLog;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

import control.OrderSide;

public class QuantityColumn extends TradeColumn {

    public QuantityColumn() {
        super("t.qt", columnWeight, 5, ResourceStrings.getString(R.string.QTY_));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.QUANTITY);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{5};
    }

    @Override
    protected String getText(TradeRow row) {
        OrderSide side = row.getOrderSide();
        String size = row.getExecution().getFormattedSize();
        // The formatted size is used only when it is non-empty and the row's side exists and
        // reports usesDescription; any other case, including a null side, falls back to getSize.
        return AppLog.isNotEmpty(size) && side != null && side.usesDescription() ? size : row.getExecution().getSize();
    }

    private static final int columnWeight = ResourceStrings.getInteger(R.integer.trade_qty_column_weight);
}
