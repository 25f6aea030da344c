package app.orders;

/**
 * Receives the replies to an order sent to the server (OrderMessageDispatcher): the order's
 * result, or a message that asks the user to confirm, or the failure.
 */
public interface OrderMessageListener {
    void onOrderResponse(OrderRequestBase response);

    void onOrderMessage(OrderMessageResponse response);

    void onTimeout();

    void onError(String errMsg);
}
