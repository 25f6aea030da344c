/*
 * Splits incoming feature updates between the listener's two callbacks by whether a message code
 * is present, wrapping each message in the matching type, and passes errors and timeouts straight
 * through.
 */
package app.orders;

import handlers.BaseResponseHandler;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;
import utils.AppLog;

public class OrderMessageDispatcher extends BaseResponseHandler {
    private final OrderMessageListener callback;

    public OrderMessageDispatcher(final OrderMessageListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onMessage(FeatureUpdateMessage msg) {
        // A message carrying a message code is a response; anything else is an order request.
        final String messageCode = FieldKeys.MESSAGE_CODE.get(msg.getBlock());
        if (AppLog.notEmpty(messageCode)) {
            callback.onOrderMessage(new OrderMessageResponse(msg));
        } else {
            callback.onOrderResponse(new OrderRequestBase(msg));
        }
    }

    @Override
    protected void onError(String errString) {
        // The error text reaches the listener unchanged.
        callback.onError(errString);
    }

    @Override
    public void onTimeout() {
        callback.onTimeout();
    }
}
