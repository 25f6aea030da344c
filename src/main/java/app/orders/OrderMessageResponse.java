package app.orders;

import java.util.List;

import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;
import utils.SplitResult;

/**
 * A question the server asks about an order before it goes on (e.g. a price far from the market):
 * the id to answer (ID), each message (MESSAGE_CODE and MESSAGE), the answers offered (ITEM, with
 * their ids as KEY), whether it is the last question (F = 1) and the order's id. Made from the
 * user's answer, it is the reply sent back: the id, the order id, the answer and the selection.
 */
public class OrderMessageResponse extends OrderRequestBase {
    public static final String TYPE = "om";

    public OrderMessageResponse(FeatureUpdateMessage message) {
        super(message);
    }

    public OrderMessageResponse(String messageId, Long orderId, String option, String selection) {
        super(TYPE);
        addStandardTags();
        add(FieldKeys.ID.create(messageId));
        add(FieldKeys.ORDER_ID.create(orderId));
        add(FieldKeys.ITEM.create(option));
        add(FieldKeys.ITEM_VALUE.create(selection));
    }

    public String getMessageId() {
        return FieldKeys.ID.get(this);
    }

    public List<String> getMessageIds() {
        return getBlock().getAll(FieldKeys.MESSAGE_CODE.getKey());
    }

    public List<String> getMessages() {
        return getBlock().getAll(FieldKeys.MESSAGE.getKey());
    }

    public SplitResult getOptions() {
        return new SplitResult(getBlock().getAll(FieldKeys.ITEM.getKey()));
    }

    public List<String> getButtonIds() {
        return getBlock().getAll(FieldKeys.KEY.getKey());
    }

    public boolean isFinal() {
        return "1".equals(FieldKeys.F.get(this));
    }

    /** The question is about reactivating an inactive order. */
    public boolean isReactivation() {
        return "reactivate".equals(FieldKeys.ACTION.get(this));
    }
}
