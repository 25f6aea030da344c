/*
 * Holds the user's push notification switch in the app-wide settings under a single key, read with
 * a true default and written straight through.
 */
package atws.shared.ibpush.manager;

import atws.shared.persistent.PersistentSettings;

/**
 * The user's push notifications setting.
 */
public class PushManager {

    private static final PushManager s_instance = new PushManager();

    public static PushManager instance() {
        return s_instance;
    }

    public boolean isEnabled() {
        // False while PersistentSettings has not been initialised yet.
        return PersistentSettings.instance != null && PersistentSettings.instance.getBoolean("PUSH_ENABLED", true);
    }

    public void setEnabled(boolean enabled) {
        PersistentSettings.instance.putBoolean("PUSH_ENABLED", enabled);
    }
}
