package alerts;

/**
 * One price alert of the user: its id, its message (e.g. "Price of ABC crosses 12.50") and a short
 * description for its chart line.
 */
public class AlertInfo {
    private final Long m_id;
    private final String m_message;
    private final String m_description;

    public AlertInfo(Long id, String message, String description) {
        m_id = id;
        m_message = message;
        m_description = description;
    }

    public Long getId() {
        return m_id;
    }

    public String getMessage() {
        return m_message == null ? "" : m_message;
    }

    public String getDescription() {
        return m_description != null ? m_description : getMessage();
    }

    @Override
    public String toString() {
        return "Alert[" + m_id + " " + m_message + "]";
    }
}
