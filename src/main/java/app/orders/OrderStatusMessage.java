/*
 * Status message for one order, either built from a server update (result code, message and order
 * id) or created locally with a result code and order id. isCompleted and hasMessage read these
 * fields back and drive how OrderData merges and accepts updates.
 */
package app.orders;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.fields.FieldKeys;
import utils.AppLog;

public class OrderStatusMessage extends BaseMessage {
    public OrderStatusMessage() {
        super("m");
    }

    public OrderStatusMessage(final FeatureUpdateMessage featureUpdate) {
        super("?");
        final MessageBlock block = featureUpdate.getBlock();
        // Only the result code, message and order id are copied here; OrderColumns.populate adds
        // the column values afterwards.
        this.add(FieldKeys.RESULT_CODE.createText(FieldKeys.RESULT_CODE.get(block)));
        this.add(FieldKeys.MESSAGE.createText(FieldKeys.MESSAGE.get(block)));
        this.add(FieldKeys.ORDER_ID.create(FieldKeys.ORDER_ID.get(block)));
    }

    public boolean isCompleted() {
        // A result code of "C" marks a full status; OrderData replaces its stored status with it
        // instead of merging.
        return AppLog.equal(FieldKeys.RESULT_CODE.get(this), "C");
    }

    public boolean hasMessage() {
        return AppLog.notEmpty(FieldKeys.MESSAGE.get(this));
    }

    @Override
    public boolean hasDownstream() {
        return true;
    }

    public static OrderStatusMessage create(Long orderId, boolean isOK, long created) {
        OrderStatusMessage res = new OrderStatusMessage();
        res.setCreated(created);
        res.markLocal();

        // Neither local code is "C", so a status created here counts as partial when merged.
        res.add(FieldKeys.RESULT_CODE.createText(isOK ? "S" : "Q"));
        res.add(FieldKeys.ORDER_ID.create(orderId));

        return res;
    }

    @Override
    public String nameFor(String serverName) {
        return defaultNameFor(serverName);
    }
}
