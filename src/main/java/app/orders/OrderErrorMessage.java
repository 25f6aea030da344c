/*
 * Builds local "EX" messages whose error text travels in the CONIDEX field; createCancelled reuses
 * createError and adds a CANCELLED flag set to true.
 */
package app.orders;

import messages.BaseMessage;
import messages.fields.FieldKeys;

public class OrderErrorMessage extends BaseMessage {
    public OrderErrorMessage() {
        super("EX");
        markLocal();
    }

    public static OrderErrorMessage createError(String errorText) {
        OrderErrorMessage err = new OrderErrorMessage();
        err.add(FieldKeys.CONIDEX.createText(errorText));
        return err;
    }

    public static OrderErrorMessage createCancelled(String errorText) {
        OrderErrorMessage err = createError(errorText);
        err.add(FieldKeys.CANCELLED.create(true));
        return err;
    }
}
