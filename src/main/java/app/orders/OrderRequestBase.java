package app.orders;

import messages.MessageRequest;

/**
 * Base of the order requests (place, preview, cancel): a request message that expects a reply.
 */
public abstract class OrderRequestBase extends MessageRequest {

    protected OrderRequestBase(String type) {
        super(type);
    }
}
