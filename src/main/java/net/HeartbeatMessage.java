package net;

import messages.MessageConstants;
import messages.MessageRequest;

/**
 * A heartbeat request: the server answers it at once, so its round trip measures the connection.
 */
public class HeartbeatMessage extends MessageRequest {

    private HeartbeatMessage() {
        super(MessageConstants.HEARTBEAT);
    }

    public static HeartbeatMessage create() {
        HeartbeatMessage m = new HeartbeatMessage();
        m.addStandardTags();
        return m;
    }
}
