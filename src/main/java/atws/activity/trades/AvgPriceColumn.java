/*
 * Defines the average-price column, titled AVG_PRICE with AVG_PX as the short title, whose cell
 * text is the execution's getLast value.
 */
package atws.activity.trades;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

public class AvgPriceColumn extends TradeColumn {

    public AvgPriceColumn() {
        super("t.ap", columnWeight, 5, ResourceStrings.getString(R.string.AVG_PRICE));
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{6};
    }

    @Override
    public String getShortTitle() {
        return ResourceStrings.getString(R.string.AVG_PX);
    }

    @Override
    protected String getText(TradeRow row) {
        // The execution is used without a null check, so rows reaching here must carry one.
        return row.getExecution().getLast();
    }

    protected static final int columnWeight = ResourceStrings.getInteger(R.integer.trade_avg_price_column_weight);
}
