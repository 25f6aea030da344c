package atws.shared.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import atws.shared.resources.ResourceStrings;
import atws.shared.ui.StyledProgressDialog;

/**
 * The progress of a login: a message, the progress bar and a cancel button.
 */
public class LoginProgressDialog extends StyledProgressDialog {
    protected final ReasonProgressDialog.Listener listener;

    /**
     * @param showProgress a progress bar (0..100) is shown under the message
     * @param cancelable   the dialog has a cancel button and the back key cancels it
     */
    public LoginProgressDialog(Activity activity, String message, boolean showProgress, boolean cancelable, int cancelTextId,
                               final ReasonProgressDialog.Listener listener) {
        super(activity);
        this.listener = listener;
        setMessage(message);
        if (showProgress) {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setIndeterminate(false);
            setMax(100);
        }
        setCancelable(cancelable);
        if (cancelable) {
            setButton(DialogInterface.BUTTON_NEGATIVE, ResourceStrings.getString(cancelTextId), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel(dialog);
                }
            }
        });
    }

    public void setText(String text) {
        setMessage(text);
    }

    public void setProgressValue(int progress) {
        setProgress(progress);
    }
}
