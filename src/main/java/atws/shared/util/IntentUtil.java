package atws.shared.util;

import android.content.Intent;

import atws.shared.app.AppHolder;

/**
 * Intent checks.
 */
public class IntentUtil {

    /** Whether some activity of the device can handle the intent. */
    public static boolean canResolve(Intent intent) {
        return intent.resolveActivity(AppHolder.instance().getContext().getPackageManager()) != null;
    }
}
