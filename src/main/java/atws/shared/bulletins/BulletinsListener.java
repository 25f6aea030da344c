package atws.shared.bulletins;

import android.app.Activity;

import atws.shared.app.AppHolder;

/**
 * A screen that shows the state of the user's notices: pending bulletins, FYI notifications, push registration.
 */
public interface BulletinsListener {

    void onBulletinsUpdated(BulletinsHandler handler);

    void onTwsPushUpdated();

    void onFyisUpdated();

    void onInNutshellFyiCountUpdated();

    /** Tells the current screen, on the UI thread, if it listens. */
    static void notifyCurrent(final java.util.function.Consumer<BulletinsListener> event) {
        final Activity a = AppHolder.instance() != null ? AppHolder.instance().getCurrentActivity() : null;
        if (a instanceof BulletinsListener) {
            a.runOnUiThread(() -> event.accept((BulletinsListener) a));
        }
    }
}
