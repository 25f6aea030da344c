package app.orders;

import java.util.Hashtable;

/**
 * Told when the status of a subscribed order (OrderData) changed, failed or timed out, and of
 * the changes the server asks the user to accept.
 */
public interface OrderStatusListener {
    void onUpdate();

    void onFail(String errorMessage);

    void onChange(Hashtable warnings, Long orderId, Long xref, String rawMessage);

    void onTimeout();
}
