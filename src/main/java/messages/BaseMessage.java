package messages;

import messages.fields.FieldKeys;

/**
 * A message of the channel: a type code and its fields. Outgoing requests and incoming updates are
 * both made of these.
 */
public class BaseMessage {
    private final String m_type;
    private MessageBlock m_block = new MessageBlock();
    private long m_created = System.currentTimeMillis();
    private boolean m_local;

    public BaseMessage(String type) {
        m_type = type;
    }

    public String getType() {
        return m_type;
    }

    /**
     * Adds a field; a field without a value is left out.
     */
    /** A message sent at once, not held back (a close request is). */
    public boolean isImmediate() {
        return false;
    }

    public BaseMessage add(Field field) {
        m_block.add(field);
        return this;
    }

    /**
     * Starts the message afresh: no fields, created now.
     */
    public void prepare() {
        m_block = new MessageBlock();
        m_created = System.currentTimeMillis();
    }

    public String getString(int tag) {
        return m_block.getString(tag);
    }

    public MessageBlock getBlock() {
        return m_block;
    }

    /**
     * The fields as wire text (everything after the type code).
     */
    public String getBody() {
        return m_block.encode();
    }

    /**
     * The whole frame text: type code, then the fields.
     */
    public String encode() {
        return m_type + getBody();
    }

    public long getCreated() {
        return m_created;
    }

    public void setCreated(long created) {
        m_created = created;
    }

    /**
     * A local message is made by the app itself and never went over the wire.
     */
    public void markLocal() {
        m_local = true;
    }

    /**
     * Whether more updates follow this one for the same request.
     */
    public boolean hasDownstream() {
        return false;
    }

    public String nameFor(String serverName) {
        return defaultNameFor(serverName);
    }

    protected String defaultNameFor(String serverName) {
        return (serverName == null ? "" : serverName + ":") + m_type;
    }

    /** Whether the message asks the server for something (an update is not a request). */
    public boolean isRequest() {
        return false;
    }

    /** The message for the log, under the given type name. */
    public String describe(String msgType) {
        return msgType;
    }

    /** The type name with the message's fields. */
    protected String describeFields(String msgType) {
        return msgType + m_block;
    }

    public String getRequestId() {
        return FieldKeys.REQUEST_ID.get(this);
    }

    @Override
    public String toString() {
        return m_type + m_block;
    }
}
