/*
 * Sets up Yes and No buttons through SuppressibleDialog's wrapping, so either press stores the
 * check box choice and closes the dialog. The Yes callback doubles as the completion action. When
 * the dialog is suppressed, showIfNotSuppressed therefore acts as if Yes were pressed. Ticking
 * "Don't show again" disables No, so a suppressed choice can only be Yes.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

/**
 * Dialog with "Yes" and "No" buttons; checking "Don't show again" disables the "No" button.
 */
public class YesNoDialog extends SuppressibleDialog {
    private final String m_yes;
    private final String m_no;

    public YesNoDialog(Activity parent, int dialogId, Runnable positiveCallback, Runnable negativeCallback, String msgStr) {
        this(parent, dialogId, positiveCallback, negativeCallback);
        setMessage(msgStr);
    }

    public YesNoDialog(Activity parent, int dialogId, Runnable positiveCallback, Runnable negativeCallback) {
        this(parent, dialogId, positiveCallback, negativeCallback, ResourceStrings.getString(R.string.YES), ResourceStrings.getString(R.string.NO));
    }

    public YesNoDialog(Activity parent, int dialogId, Runnable positiveCallback, Runnable negativeCallback, String positiveButton, String negativeButton) {
        super(parent, dialogId);
        // The labels are kept so setButtonCallbacks can reuse them later.
        m_yes = positiveButton;
        m_no = negativeButton;
        setCancelable(true);
        setPositiveButton(positiveButton, positiveCallback);
        setNegativeButton(negativeButton, negativeCallback);

        // A suppressed YesNoDialog skips showing and runs this, giving the Yes outcome without
        // user input.
        setCompletionAction(positiveCallback);

        getDontShowAgainBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // getButton can return null before the dialog is created, in which case nothing is
                // disabled.
                Button negativeButton = YesNoDialog.this.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setEnabled(!checked);
                    ViewUtils.setViewEnabled((View) negativeButton, !checked);
                }
            }
        });
    }

    /** The Yes and No buttons' callbacks; a button whose callback is null is left out (a button set after stays). */
    public void setButtonCallbacks(Runnable positiveCallback, Runnable negativeCallback) {
        // Example: passing (null, r) leaves Yes without a label and callback, sets No to run r,
        // and sets the completion action to null, so a suppressed dialog then does nothing.
        setPositiveButton(positiveCallback == null ? null : m_yes, positiveCallback);
        setNegativeButton(negativeCallback == null ? null : m_no, negativeCallback);
        setCompletionAction(positiveCallback);
    }
}
