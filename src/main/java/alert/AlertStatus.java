package alert;

/**
 * The state of an alert as the server reports it: active, and whether it may be activated (allowed, not
 * blocked); its status text (e.g. "Triggered").
 */
public class AlertStatus implements java.io.Serializable {
    private final Boolean m_active;
    private final Boolean m_allowed;
    private final Boolean m_blocked;
    private final String m_text;

    public AlertStatus(Boolean active, Boolean allowed, Boolean blocked, String text) {
        m_active = active;
        m_allowed = allowed;
        m_blocked = blocked;
        m_text = text;
    }

    public Boolean getActive() {
        return m_active != null && m_active;
    }

    public Boolean getAllowed() {
        return m_allowed;
    }

    public Boolean getBlocked() {
        return m_blocked;
    }

    public String getText() {
        return m_text;
    }

    @Override
    public String toString() {
        return m_text + (getActive() ? " (active)" : "");
    }
}
