/*
 * Defines the exchange column: the constructor gets the short EXCH string, getTitle returns the
 * full EXCHANGE string, and the cell shows the execution's exchange unchanged.
 */
package atws.activity.trades;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

public class ExchangeColumn extends TradeColumn {

    public ExchangeColumn() {
        super("t.ex", columnWeight, 5, ResourceStrings.getString(R.string.EXCH));
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.EXCHANGE);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{10};
    }

    @Override
    protected String getText(TradeRow row) {
        return row.getExecution().getExchange();
    }

    private static final int columnWeight = ResourceStrings.getInteger(R.integer.trade_exchange_column_weight);
}
