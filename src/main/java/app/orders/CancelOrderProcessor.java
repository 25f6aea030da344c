package app.orders;

/**
 * The outcome of an order cancel request.
 */
public interface CancelOrderProcessor {
    void onSuccess(OrderError orderError);

    void onFailure(String error);
}
