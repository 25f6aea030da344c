/*
 * Adapts server responses for one order to an OrderStatusCallback. Each update becomes an
 * OrderStatusMessage filled from the registered columns before it reaches onStatus, while errors
 * and timeouts are forwarded unchanged. processResponse passes on warnings only for responses
 * whose order id matches the callback's order.
 */
package app.orders;

import java.util.Hashtable;

import handlers.BaseResponseHandler;
import messages.FeatureUpdateMessage;
import utils.AppLog;

public class OrderUpdateHandler extends BaseResponseHandler {
    private final OrderStatusCallback m_handler;
    private final boolean m_subscribed;

    public boolean isSubscribed() {
        return m_subscribed;
    }

    public OrderUpdateHandler(final OrderStatusCallback handler, boolean subscribed) {
        m_handler = handler;
        m_subscribed = subscribed;
    }

    @Override
    protected void onMessage(FeatureUpdateMessage msg) {
        OrderStatusMessage st = new OrderStatusMessage(msg);
        // The result code, message and order id are already set by the constructor; populate adds
        // the column values before the callback sees the status.
        OrderColumns.populate(msg, st);
        m_handler.onStatus(st);
    }

    @Override
    protected void onError(String errString) {
        m_handler.onFail(errString);
    }

    @Override
    public void onTimeout() {
        m_handler.onTimeout();
    }

    public boolean processResponse(FeatureUpdateMessage response) {
        final OrderRequestBase status = new OrderRequestBase(response);
        // Responses for other orders return false so another handler can take them; a match
        // returns true even when it carries no warnings.
        if (AppLog.equal(m_handler.getOrderId(), status.getOrderId())) {
            Hashtable change;
            // Only a non-empty warnings table is forwarded, together with the order id, parent
            // order id and message text.
            if ((change = status.getWarnings()) != null && change.size() > 0) {
                m_handler.onChange(change, status.getOrderId(), status.getParentOrderId(), status.getMessage());
            }
            return true;
        }
        return false;
    }
}
