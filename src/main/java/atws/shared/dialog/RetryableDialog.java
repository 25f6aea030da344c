package atws.shared.dialog;

import android.app.Activity;

/**
 * A question whose answer is a retry: it is asked every time, whatever was chosen before.
 */
public class RetryableDialog extends SuppressibleDialog {

    public RetryableDialog(Activity parent, int dialogId, boolean showDontShowAgain, boolean defaultDontShowAgain, String title) {
        super(parent, dialogId, showDontShowAgain, defaultDontShowAgain, title);
    }

    @Override
    public boolean isDismissed() {
        return false;
    }
}
