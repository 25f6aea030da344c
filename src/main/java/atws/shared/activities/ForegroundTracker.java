package atws.shared.activities;

import android.app.Activity;

import atws.activity.base.ActivityTracker;

/**
 * The resumed screen of the app, null while the app is in the background.
 */
public class ForegroundTracker {

    private ForegroundTracker() {
    }

    public static Activity foregroundActivity() {
        return ActivityTracker.currentActivity();
    }
}
