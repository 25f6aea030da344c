package app.orders;

import java.util.List;

import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

/**
 * An order cancel ("c"): made with create, it is the request (an account's orders, or one order;
 * order id -1 cancels all the account's orders), with the manual cancel time when the user gave
 * one. Made from the reply, it is the server's answer: its message (empty when all went well) and
 * the ids of the orders it could not cancel.
 */
public class OrderError extends OrderRequestBase {
    public static final String TYPE = "c";

    private OrderError() {
        super(TYPE);
    }

    public OrderError(FeatureUpdateMessage reply) {
        super(reply);
    }

    public static OrderError create(String accountId, Long orderId, String reason, Long manualCancelTime) {
        OrderError req = new OrderError();
        req.addStandardTags();
        req.add(FieldKeys.ACCOUNT.create(accountId));
        req.add(FieldKeys.ORDER_ID.create(orderId));
        req.add(FieldKeys.COMMENT.create(reason));
        req.add(FieldKeys.MANUAL_ORDER_TIME.create(manualCancelTime));
        return req;
    }

    @Override
    public String getMessage() {
        String m = super.getMessage();
        return m == null ? "" : m;
    }

    public List<String> getFailureList() {
        return getBlock().getAll(FieldKeys.ORDER_ID.getKey());
    }

    @Override
    public String toString() {
        return "OrderError[" + getMessage() + ", failed=" + getFailureList() + "]";
    }
}
