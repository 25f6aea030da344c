package model.orders.alerts;

import alert.AlertSpec;
import alert.AlertStatus;
import app.orders.Order;

/**
 * A row of the alerts table: the alert's name, conditions and status.
 */
public class AlertRow extends OrderRow {
    private final AlertSpec m_spec;

    /** previous: the row the alert had before this update (none for a new one). */
    public AlertRow(Order order, OrderRow previous) {
        super(order);
        m_spec = order instanceof AlertOrder ? ((AlertOrder) order).getSpec() : null;
    }

    public AlertSpec getSpec() {
        return m_spec;
    }

    public Long getAlertId() {
        return getOrder().getOrderId();
    }

    public String getName() {
        return m_spec != null ? m_spec.getName() : null;
    }

    public AlertStatus getStatus() {
        return m_spec != null ? m_spec.getStatus() : null;
    }
}
