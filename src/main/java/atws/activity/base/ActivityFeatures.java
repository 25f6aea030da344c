package atws.activity.base;

import atws.shared.persistent.PersistentSettings;

/**
 * Optional behaviours of the screens.
 */
public class ActivityFeatures {
    static final String EXTENDED_LAUNCH_KEY = "EXTENDED_LAUNCH";

    private ActivityFeatures() {
    }

    /**
     * @return true when lists open the contract details of a row (and wait for their result)
     */
    public static boolean supportsExtendedLaunch() {
        final PersistentSettings settings = PersistentSettings.instance;
        return settings == null || settings.getBoolean(EXTENDED_LAUNCH_KEY, true);
    }
}
