package atws.shared.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Whether a screen can still show windows: one that is finishing or destroyed cannot.
 */
public final class ActivityStateCheck {

    private ActivityStateCheck() {
    }

    public static boolean isFinishing(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** The activity a context belongs to is finishing or gone (a context of no activity: false). */
    public static boolean isActivityGone(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && isFinishing((Activity) context);
    }
}
