package atws.shared.activity.liveorders;

import app.orders.Order;
import data.orders.rows.OrderRow;

/**
 * One working order of the live orders table.
 */
public class LiveOrderRow extends OrderRow {

    public LiveOrderRow(Order order) {
        super(order);
    }

    @Override
    public String toString() {
        return "LiveOrderRow[" + getOrder() + "]";
    }
}
