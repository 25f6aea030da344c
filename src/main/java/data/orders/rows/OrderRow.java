package data.orders.rows;

import app.orders.Order;
import data.rows.OrderRowModel;

/**
 * An order as a row of an orders list (the contract details screen's orders, its order sheet):
 * the order with the account it is placed in.
 */
public class OrderRow extends OrderRowModel {
    private final Order m_order;

    public OrderRow(Order order) {
        m_order = order;
    }

    public Order getOrder() {
        return m_order;
    }

    public Long orderId() {
        return m_order.getOrderId();
    }

    public Character getSide() {
        return m_order.getSideCode();
    }

    public String getAccountId() {
        return m_order.account();
    }
}
