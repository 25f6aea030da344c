package atws.shared.activity.liveorders;

import app.orders.Order;
import d.f.OrderRowModel;

/**
 * One working order of the live orders table.
 */
public class LiveOrderRow extends OrderRowModel {
    private final Order m_order;

    public LiveOrderRow(Order order) {
        m_order = order;
    }

    public Order getOrder() {
        return m_order;
    }

    @Override
    public String toString() {
        return "LiveOrderRow[" + m_order + "]";
    }
}
