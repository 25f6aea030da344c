/*
 * Applies an order type's enabled state and reports the chosen side key.
 */
package atws.shared.activity.order;

import app.orders.OrderTypeHolder;

public interface OrderSideSource {
    void applyState( OrderTypeHolder spec, boolean isEnabled );

    char getSideKey();
}
