/*
 * Base message type for order entry, built with the fixed code "ap".
 */
package atws.shared.activity.order;

public abstract class OrderEntryMessages extends messages.BaseMessage {
    public OrderEntryMessages() {
        super("ap");
    }

}
