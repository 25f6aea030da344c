package atws.activity.base;

import atws.shared.persistent.PersistentSettings;

/**
 * Whether each screen is its own activity (single fragment mode, the default) or the main screens
 * are fragments of one MultiFragmentActivity. In single fragment mode the navigation menu
 * collapses the activity stack before it opens a screen.
 */
public class SingleFragmentMode {
    static final String MULTI_FRAGMENT_MODE_KEY = "MULTI_FRAGMENT_MODE";

    private SingleFragmentMode() {
    }

    public static boolean isEnabled() {
        final PersistentSettings settings = PersistentSettings.instance;
        return settings == null || !settings.getBoolean(MULTI_FRAGMENT_MODE_KEY, false);
    }

    public static void setEnabled(boolean enabled) {
        final PersistentSettings settings = PersistentSettings.instance;
        if (settings != null) {
            settings.putBoolean(MULTI_FRAGMENT_MODE_KEY, !enabled);
        }
    }
}
