package atws.shared.activity.liveorders;

import android.content.Context;

import app.orders.Order;
import atws.shared.util.ViewUtils;
import columns.ColumnIds;
import data.orders.rows.OrderRow;

/**
 * One working order of the live orders table.
 */
public class LiveOrderRow extends OrderRow {

    public LiveOrderRow(Order order) {
        super(order);
    }

    /** The contract's symbol. */
    @Override
    public String getDisplayName() {
        return getOrder().getSymbol();
    }

    /** What the server adds about the order (its extended info column), shown instead of the symbol. */
    public String getAddInfo() {
        return getOrder().getColumnText(ColumnIds.EXTENDED_INFO);
    }

    /** 0 for an order of its own, 1 for an order attached to another (a child order). */
    public int getDepth() {
        return getOrder().getParentId() != null ? 1 : 0;
    }

    /** The colour of the order's side: buy blue, sell red. */
    public int getColor(Context context) {
        return ViewUtils.getColor(context, Character.valueOf('S').equals(getSide()) ? atws.shared.R.color.order_side_sell : atws.shared.R.color.order_side_buy);
    }

    @Override
    public String toString() {
        return "LiveOrderRow[" + getOrder() + "]";
    }
}
