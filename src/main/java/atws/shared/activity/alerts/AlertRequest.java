package atws.shared.activity.alerts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An alert the alert screen is opened with ("atws.activity.alerts.AlertData"): its name, email,
 * conditions, whether it repeats, its expiry and whether it is active.
 */
public class AlertRequest implements Serializable {
    private final String m_name;
    private final String m_email;
    private final ArrayList<AlertItem> m_items;
    private final boolean m_repeat;
    private final String m_expiry;
    private final boolean m_active;

    public AlertRequest(String name, String email, List<AlertItem> items, boolean repeat, String expiry, boolean active) {
        m_name = name;
        m_email = email;
        m_items = new ArrayList<>(items);
        m_repeat = repeat;
        m_expiry = expiry;
        m_active = active;
    }

    public String getName() {
        return m_name;
    }

    public String getEmail() {
        return m_email;
    }

    public List<AlertItem> getItems() {
        return m_items;
    }

    public boolean isRepeat() {
        return m_repeat;
    }

    public String getExpiry() {
        return m_expiry;
    }

    public boolean isActive() {
        return m_active;
    }
}
