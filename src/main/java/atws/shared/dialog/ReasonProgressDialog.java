/*
 * Builds on the login progress so that its cancel button first asks for a reason in a text prompt.
 * OK hands the typed reason to the listener's onReason, which then decides whether to cancel. The
 * prompt's own cancel button only closes the prompt, and the progress keeps running.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;

/**
 * A login progress whose cancel button asks for the reason of the cancel: the reason is passed to
 * the listener before the dialog is cancelled.
 */
public class ReasonProgressDialog extends LoginProgressDialog {

    public interface Listener {
        void onCancel(DialogInterface dialog);

        void onReason(DialogInterface dialog, String reason);
    }

    public ReasonProgressDialog(Activity activity, String message, boolean showProgress, boolean cancelable, int cancelTextId,
                                final Listener listener) {
        super(activity, message, showProgress, cancelable, cancelTextId, listener);
        if (cancelable) {
            // Replaces the negative button that the parent set, keeping its label, so a tap opens
            // the reason prompt instead of cancelling at once. The back key still cancels directly
            // through the parent's cancel listener.
            setButton(DialogInterface.BUTTON_NEGATIVE, ResourceStrings.getString(cancelTextId), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    askReason();
                }
            });
        }
    }

    private void askReason() {
        final Activity activity = getOwnerActivity();
        // With no owner activity, or one that is finishing, no prompt can be shown, so the dialog
        // is cancelled at once and the listener hears onCancel.
        if (activity == null || activity.isFinishing()) {
            cancel();
            return;
        }
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.CANCEL_REASON)
                .setView(input)
                .setPositiveButton(R.string.OK, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The constructor accepts only a Listener, so the cast holds. The dialog
                        // is left open for the listener to cancel. Without a listener the reason
                        // is dropped and the dialog is cancelled.
                        if (listener != null) {
                            ((Listener) listener).onReason(ReasonProgressDialog.this, input.getText().toString());
                        } else {
                            cancel();
                        }
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }
}
