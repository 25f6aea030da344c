package model.orders.alerts;

import alert.AlertSpec;
import app.orders.Order;

/**
 * An alert as a row of the orders-style alerts table: its id, its conditions as the description, its status.
 */
public class AlertOrder extends Order {
    private final AlertSpec m_spec;

    public AlertOrder(AlertSpec spec, String description) {
        super(spec.getId(), "ALERT", null, description, null, spec.getStatus() != null ? spec.getStatus().getText() : null, null, null);
        m_spec = spec;
    }

    public AlertSpec getSpec() {
        return m_spec;
    }
}
