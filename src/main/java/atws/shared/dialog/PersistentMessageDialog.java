/*
 * Makes "Don't show again" write the dialog id into the suppressed map and persist it; isDismissed
 * reads that same key, so a suppressed dialog reports itself dismissed.
 */
package atws.shared.dialog;

import android.app.Activity;

/**
 * Message dialog whose state is checked against the suppression map.
 */
public class PersistentMessageDialog extends MessageDialogBase {

    @Override
    public boolean isDismissed() {
        return isSuppressed(dialogId);
    }

    protected PersistentMessageDialog(Activity activity, int dialogId, int layoutId) {
        super(activity, dialogId, layoutId);
    }

    @Override
    public void storeDontShowAgain() {
        getAppContext().getSuppressedMap().put(String.valueOf(dialogId), "");
        getAppContext().persist();
    }
}
