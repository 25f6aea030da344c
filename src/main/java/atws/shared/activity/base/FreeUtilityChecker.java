package atws.shared.activity.base;

import atws.shared.persistent.PersistentSettings;

/**
 * Tells whether the app has been used only for its free part (no live login yet).
 */
public class FreeUtilityChecker {

    private FreeUtilityChecker() {
    }

    public static boolean isFreeUtilityUsed() {
        final PersistentSettings settings = PersistentSettings.instance;
        return settings != null && !settings.loggedInOnce();
    }
}
