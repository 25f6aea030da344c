package messages;

import messages.fields.FieldKeys;

/**
 * A message received from the server: a reply to a request (it carries the request's id) or an
 * update the server pushes on its own.
 */
public class FeatureUpdateMessage extends BaseMessage {
    private final String m_body;
    private boolean m_decrypted;

    public FeatureUpdateMessage(String type, String body) {
        super(type);
        m_body = body == null ? "" : body;
        for (Field f : MessageParser.parseFields(m_body)) {
            getBlock().add(f);
        }
    }

    @Override
    public String getBody() {
        return m_body;
    }

    /**
     * The error text of a failed reply, or null.
     */
    public String getError() {
        return FieldKeys.ERROR.get(this);
    }

    public boolean isDecrypted() {
        return m_decrypted;
    }

    /**
     * The readable text of the message: its type and body with the separators shown as '|'.
     */
    public String getDecryptedMessage() {
        return encode().replace(MessageConstants.SOH, '|');
    }
}
