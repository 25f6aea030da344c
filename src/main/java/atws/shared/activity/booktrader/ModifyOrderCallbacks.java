package atws.shared.activity.booktrader;

import android.app.Dialog;

import app.orders.ContractOrder;

/**
 * What moves an order to another price: the order rules of its contract, the new price and the
 * change itself.
 */
public interface ModifyOrderCallbacks {
    /** Sends the order with the new price (the old one when none was chosen). */
    void modifyOrder(Long orderId, double oldPrice);

    /** The order rules of the order's contract, or null while none are known. */
    ContractOrder getOrder();

    void setNewPrice(double newPrice);

    double getNewPrice();

    Dialog getWarningDialog();

    Dialog getMessageDialog();
}
