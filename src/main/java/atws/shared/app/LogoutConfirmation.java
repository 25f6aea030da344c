/*
 * Confirms a logout with a dialog on the current activity; with no usable activity the connection
 * is ended at once for the reason given.
 */
package atws.shared.app;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.control.DisconnectReason;
import atws.shared.R;

/**
 * Asks the user to confirm the logout, then logs out.
 */
public class LogoutConfirmation {

    public static void show(final DisconnectReason reason) {
        Activity a = AppHolder.instance().getCurrentActivity();
        // No confirmation is asked here: Disconnector closes the connection and records the
        // reason.
        if (a == null || a.isFinishing()) {
            Disconnector.disconnect(reason);
            return;
        }
        new AlertDialog.Builder(a)
                .setMessage(R.string.LOGOUT_CONFIRM)
                .setPositiveButton(android.R.string.ok, (d, w) -> AppHolder.instance().getSession().logout())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
