/*
 * Defines the commission column, with COMM as the short title; the cell text is the execution's
 * commission turned into a string.
 */
package atws.activity.trades;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

public class CommissionColumn extends TradeColumn {

    public CommissionColumn() {
        super("t.co", columnWeight, 5, ResourceStrings.getString(R.string.COMMISSION));
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{11};
    }

    @Override
    public String getShortTitle() {
        return ResourceStrings.getString(R.string.COMM);
    }

    @Override
    protected String getText(TradeRow row) {
        Double commission = row.getExecution().getCommission();
        // A missing commission gives null text rather than a string, while a value such as 1.5
        // shows as "1.5" through Double.toString.
        return commission == null ? null : commission.toString();
    }

    private static final int columnWeight = ResourceStrings.getInteger(R.integer.trade_comission_column_weight);
}
