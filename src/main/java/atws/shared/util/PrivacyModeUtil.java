/*
 * Reports whether an activity is in privacy mode, treating any activity that is not a
 * PrivacyModeHost as not private.
 */
package atws.shared.util;

import android.app.Activity;

import atws.shared.ui.component.PrivacyModeHost;

public final class PrivacyModeUtil {

    public static boolean isPrivacyMode(Activity activity) {
        if (activity instanceof PrivacyModeHost) {
            return ((PrivacyModeHost)activity).privacyMode();
        } else {
            return false;
        }
    }
}
