package atws.shared.bulletins;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppHolder;

/**
 * A screen that shows the state of the user's notices: pending bulletins, FYI notifications, push registration.
 */
public interface BulletinsListener {

    void onBulletinsUpdated(BulletinsHandler handler);

    void onTwsPushUpdated();

    void onFyisUpdated();

    void onInNutshellFyiCountUpdated();

    /** Tells the screen current on the UI thread, if it listens (the UI thread sets the current screen). */
    static void notifyCurrent(final java.util.function.Consumer<BulletinsListener> event) {
        BaseSubscription.postToUi(() -> {
            final Activity a = AppHolder.instance() != null ? AppHolder.instance().getCurrentActivity() : null;
            if (a instanceof BulletinsListener) {
                event.accept((BulletinsListener) a);
            }
        });
    }
}
