package model.orders.alerts;

import app.orders.Order;
import atws.shared.activity.liveorders.LiveOrderRow;

/**
 * A row of an orders table; an auxiliary one is a placeholder, not an order.
 */
public class OrderRow extends LiveOrderRow {

    public OrderRow(Order order) {
        super(order);
    }

    public boolean isAuxiliary() {
        return getOrder() == null;
    }
}
