package messages;

import messages.fields.FieldKeys;

/**
 * A message sent to the server that asks for a reply.
 */
public class MessageRequest extends BaseMessage {
    public static final long DEFAULT_TIMEOUT = 30000L;

    public MessageRequest(String type) {
        super(type);
    }

    /**
     * Tags every request carries: its creation time.
     */
    public void addStandardTags() {
        add(FieldKeys.TIMESTAMP.create(getCreated()));
    }

    public boolean expectsReply() {
        return true;
    }

    public long timeoutMillis() {
        return DEFAULT_TIMEOUT;
    }

    /**
     * Applied to the body of each reply before it reaches the callback.
     */
    public String processLine(String featureLine) {
        return defaultProcessLine(featureLine);
    }

    protected String defaultProcessLine(String featureLine) {
        return featureLine;
    }
}
