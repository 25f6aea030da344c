package atws.shared.activities;

import android.app.Activity;

import atws.activity.base.ActivityTracker;

/**
 * The screen the user has in front (also while the app is in the background).
 */
public class ActivityWatcher {

    private ActivityWatcher() {
    }

    public static Activity current() {
        return ActivityTracker.topActivity();
    }
}
