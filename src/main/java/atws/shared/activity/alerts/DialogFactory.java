package atws.shared.activity.alerts;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import atws.shared.R;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.resources.ResourceStrings;

/**
 * Builds the standard dialogs that several screens show under the same ids.
 */
public class DialogFactory {
    /** Confirmation before an order is transmitted. */
    public static final int TRANSMIT_CONFIRM = 94;
    /** The order could not be sent because the connection is down. */
    public static final int NOT_CONNECTED = 91;

    private DialogFactory() {
    }

    public static Dialog createDialog(Activity activity, int id) {
        if (id == NOT_CONNECTED) {
            return new AlertDialog.Builder(activity)
                    .setMessage(ResourceStrings.getString(R.string.NOT_CONNECTED_ORDER_MESSAGE))
                    .setPositiveButton(R.string.OK, null)
                    .create();
        }
        return null;
    }

    /**
     * A yes/no question: Yes runs onYes, No runs onNo (either may be null).
     */
    public static Dialog createDialog(Activity activity, final Runnable onYes, final Runnable onNo, boolean transmit, int id) {
        String message = ResourceStrings.getString(transmit ? R.string.TRANSMIT_ORDER_CONFIRM : R.string.ARE_YOU_SURE);
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.YES, (d, w) -> {
                    if (onYes != null) {
                        onYes.run();
                    }
                })
                .setNegativeButton(R.string.NO, (d, w) -> {
                    if (onNo != null) {
                        onNo.run();
                    }
                })
                .create();
    }

    /** A notice with OK (runs onOk) and Cancel (runs onCancel). */
    public static Dialog createAlertDialog(Activity activity, final Runnable onOk, final Runnable onCancel, String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.OK, (d, w) -> {
                    if (onOk != null) {
                        onOk.run();
                    }
                })
                .setNegativeButton(R.string.CANCEL, (d, w) -> {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .create();
    }

    /**
     * Offers alerts of the user's trades by email to the address: Yes runs onYes.
     */
    public static SuppressibleDialog createDialog(Activity activity, int id, String email, Runnable onYes) {
        SuppressibleDialog dialog = new SuppressibleDialog(activity, id, false, false);
        dialog.setMessage(ResourceStrings.getString(R.string.TRADE_ALERT_EMAIL, email));
        dialog.setPositiveButton(ResourceStrings.getString(R.string.YES), onYes);
        dialog.setNegativeButton(ResourceStrings.getString(R.string.NO), null);
        return dialog;
    }

    /**
     * Offers to open an account: Sign up runs onSignUp.
     */
    public static Dialog createSignUpDialog(Activity activity, final Runnable onSignUp, int id) {
        return new AlertDialog.Builder(activity)
                .setMessage(ResourceStrings.getString(R.string.SIGN_UP_MESSAGE))
                .setPositiveButton(R.string.SIGN_UP, (d, w) -> {
                    if (onSignUp != null) {
                        onSignUp.run();
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .create();
    }
}
