package atws.description;

import android.app.Activity;

import java.lang.ref.WeakReference;

import atws.shared.app.AppHolder;

/**
 * Describes a screen (its class or its title), and tracks the screen on top: the one resumed last, and
 * whether its state has been saved since.
 */
public class ActivityDescription<T extends Activity> {
    private static WeakReference<Activity> s_resumed = new WeakReference<Activity>(null);
    private static boolean s_stateSaved;

    private final Class<T> m_activityClass;
    private final String m_title;

    public ActivityDescription(Class<T> activityClass) {
        m_activityClass = activityClass;
        m_title = activityClass.getSimpleName();
    }

    public ActivityDescription(String title) {
        m_activityClass = null;
        m_title = title;
    }

    public String getTitle() {
        return m_title;
    }

    /** Screens are created while the app is not shutting down. */
    public static boolean canCreate(Activity activity) {
        AppHolder holder = AppHolder.instance();
        return holder == null || !holder.isExiting();
    }

    public static synchronized void onResumed(Activity activity) {
        s_resumed = new WeakReference<Activity>(activity);
        s_stateSaved = false;
    }

    public static synchronized void onPaused() {
        s_resumed = new WeakReference<Activity>(null);
    }

    public static synchronized void onSaveState() {
        s_stateSaved = true;
    }

    public static synchronized boolean isStateSaved() {
        return s_stateSaved;
    }
}
