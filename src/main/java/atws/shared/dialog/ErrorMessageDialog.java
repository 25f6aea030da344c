/*
 * Shows a cancelable message dialog with an OK button that is never skipped as dismissed.
 */
package atws.shared.dialog;

import android.app.Activity;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;

/**
 * A message with an OK button, always shown.
 */
public class ErrorMessageDialog extends SuppressibleDialog {

    public ErrorMessageDialog(Activity activity, int dialogId, String message) {
        super(activity, dialogId, false, false);
        setMessage(message);
        setPositiveButton(ResourceStrings.getString(R.string.OK), null);
        setCancelable(true);
    }

    @Override
    public boolean isDismissed() {
        // Always false, so no stored choice to hide this dialog can stop it from showing.
        return false;
    }
}
