/*
 * Tracks alert kinds by name; enabling a kind twice counts once, and disabling a kind that is
 * absent changes nothing.
 */
package atws.shared.app;

import java.util.LinkedHashSet;
import java.util.Set;

/** The alert kinds the user has notifications on for. */
public class NotificationAlertSettings {
    private final Set<String> m_enabled = new LinkedHashSet<>();

    public void setEnabled(String alertKind, boolean enabled) {
        if (enabled) {
            m_enabled.add(alertKind);
        } else {
            m_enabled.remove(alertKind);
        }
    }

    public int getCount() { return m_enabled.size(); }
}
