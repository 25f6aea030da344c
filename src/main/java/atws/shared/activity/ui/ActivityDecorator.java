package atws.shared.activity.ui;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import atws.shared.persistent.PersistentSettings;

/**
 * Applies the app-wide window settings to a screen when it comes up: with "secure screens" on, its
 * content is kept out of screenshots and the recent apps list.
 */
public class ActivityDecorator {
    static final String SECURE_SCREENS_KEY = "SECURE_SCREENS";

    private ActivityDecorator() {
    }

    public static void apply(final Activity activity) {
        if (activity == null) {
            return;
        }
        final PersistentSettings settings = PersistentSettings.instance;
        final boolean secure = settings != null && settings.getBoolean(SECURE_SCREENS_KEY, false);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Window window = activity.getWindow();
                if (window == null) {
                    return;
                }
                if (secure) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }
}
