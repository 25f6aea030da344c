package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A titled message with its buttons, shown under a screen's dialog id; with finishOnClose the
 * screen ends when it closes.
 */
public class InfoDialog extends AlertDialog {
    private final int m_dialogId;

    public InfoDialog(final Activity activity, int dialogId, boolean cancelable, final boolean finishOnClose, String title) {
        super(activity);
        m_dialogId = dialogId;
        setTitle(title);
        setCancelable(cancelable);
        if (finishOnClose) {
            setOnDismissListener(d -> activity.finish());
        }
    }

    public int getDialogId() {
        return m_dialogId;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
    }
}
