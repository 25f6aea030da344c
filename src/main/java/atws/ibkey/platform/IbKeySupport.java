package atws.ibkey.platform;

import android.app.Activity;
import android.content.Intent;

import atws.activity.ibkey.challenge.IbKeyHelpActivity;

/**
 * Support for the authenticator's users.
 */
public class IbKeySupport {
    /** Opens the authenticator's help screen. */
    public static void openSupport(Activity activity) {
        activity.startActivity(new Intent(activity, IbKeyHelpActivity.class));
    }
}
