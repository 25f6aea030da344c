package atws.activity.base;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the screens of the app as BaseActivityLogic reports them: the resumed one (current) and
 * the last resumed one that has not been destroyed yet (top), which stays known while the app is
 * in the background.
 */
public class ActivityTracker {
    private static WeakReference<Activity> s_current = new WeakReference<Activity>(null);
    private static WeakReference<Activity> s_top = new WeakReference<Activity>(null);

    private ActivityTracker() {
    }

    /**
     * @return the resumed activity, or null while none is resumed
     */
    public static Activity currentActivity() {
        return s_current.get();
    }

    /**
     * @return the activity on top of the app's stack (resumed or paused), or null
     */
    public static Activity topActivity() {
        Activity top = s_top.get();
        return top != null && !top.isFinishing() ? top : currentActivity();
    }

    static synchronized void onResumed(Activity activity) {
        s_current = new WeakReference<Activity>(activity);
        s_top = new WeakReference<Activity>(activity);
    }

    static synchronized void onPaused(Activity activity) {
        if (s_current.get() == activity) {
            s_current = new WeakReference<Activity>(null);
        }
    }

    static synchronized void onDestroyed(Activity activity) {
        onPaused(activity);
        if (s_top.get() == activity) {
            s_top = new WeakReference<Activity>(null);
        }
    }
}
