package orders;

import common.OrderIdList;

/**
 * Told which orders (or alerts) of a subscription changed; the first report is a snapshot of all.
 */
public interface OrdersListener {
    void ordersChanged(OrderIdList orderIds, boolean isSnapshot);

    void requestFailed(String message);
}
