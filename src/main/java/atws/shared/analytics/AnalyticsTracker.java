package atws.shared.analytics;

import utils.AppLog;

import atws.shared.persistent.PersistentSettings;

/**
 * Counts the use of the app's features (in the log), and tells which features are new to the user (not opened
 * yet), for the menu's "new" marks.
 */
public class AnalyticsTracker {

    /** A feature was opened: it is no longer new. */
    public void track(String feature) {
        AppLog.log("Analytics: feature " + feature, true);
        PersistentSettings.instance.putBoolean("FEATURE_SEEN." + feature, true);
    }

    /** A menu category was opened. */
    public void trackCategory(String category) {
        track(category);
    }

    public boolean isFeatureNew(String feature) {
        return !PersistentSettings.instance.getBoolean("FEATURE_SEEN." + feature, false);
    }
}
