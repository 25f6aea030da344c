/*
 * Uses an info layout with a single OK button that stores the choice and closes the dialog. Unlike
 * its parent, it can be cancelled with back or an outside tap.
 */
package atws.shared.dialog;

import android.app.Activity;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;

/**
 * Suppressible dialog with an "OK" button that can be cancelled by touching outside.
 */
public class SuppressibleInfoDialog extends SuppressibleDialog {

    @Override
    protected int getLayoutId() {
        return R.layout.suppressible_info_dialog;
    }

    public SuppressibleInfoDialog(Activity parent, int dialogId, boolean showDontShowAgain, boolean defaultDontShowAgain) {
        super(parent, dialogId, showDontShowAgain, defaultDontShowAgain);
        // The null callback still goes through runAndClose, so OK saves the check box choice and
        // removes the dialog.
        setPositiveButton(ResourceStrings.getString(R.string.OK), null);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
