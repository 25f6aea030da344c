package app.orders;

import java.util.Hashtable;

/**
 * Receives the status updates of one order (OrderUpdateHandler).
 */
public interface OrderStatusCallback {
    void onStatus(OrderStatusMessage status);

    void onFail(String errString);

    Long getOrderId();

    void onChange(Hashtable value, Long orderId, Long xref, String rawMessage);

    void onTimeout();
}
