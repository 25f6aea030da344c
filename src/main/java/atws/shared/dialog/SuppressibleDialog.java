/*
 * Builds a dialog from a layout chosen by getLayoutId. The "Don't show again" check box is shown
 * and pre-checked from the constructor flags, unless read-only access disables suppression for the
 * id. Each button wraps its callback so that a press stores the check box choice, runs the
 * callback, and then removes the dialog from the activity. showIfNotSuppressed consults the
 * dismissed map and, if the key is there, runs the completion action instead of showing. A stored
 * choice always goes into the dismissed map; for ids found in PredefinedMessages it is also
 * recorded in SuppressedKeys and user storage.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.ViewUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.control.Control;
import control.SuppressedKeys;

import utils.AppLog;

/**
 * Dialog with a "Don't show again" check box whose choice is stored under the dialog's key.
 */
public class SuppressibleDialog extends BaseDialog {

    private Runnable completionAction;
    /**
     * Non-suppressible dialog codes in read-only mode.
     */
    private static final Set<Integer> nonSuppressibleCodes = new HashSet<>(Arrays.asList(
            139,
            158,
            164
    ));
    /**
     * This field initializer runs after the BaseDialog constructor but before the constructor
     * body, and getLayoutId dispatches to any override, as SuppressibleInfoDialog does; an
     * override must not depend on subclass fields, which are not yet set.
     */
    private View contentView = getLayoutInflater().inflate(getLayoutId(), null);
    private final CheckBox dontShowAgainBox;

    private final TextView messageView;
    private final TextView extraTextView;
    private final LinkTextView linkView;

    protected int getLayoutId() {
        return R.layout.suppressible_dlg;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected CheckBox getDontShowAgainBox() {
        return dontShowAgainBox;
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public SuppressibleDialog(Activity parent, int dialogId) {
        this(parent, dialogId, true, false);
    }

    public SuppressibleDialog(Activity parent, int dialogId, boolean showDontShowAgain, boolean defaultDontShowAgain) {
        this(parent, dialogId, showDontShowAgain, defaultDontShowAgain, null);
    }

    public SuppressibleDialog(Activity parent, int dialogId, boolean showDontShowAgain, boolean defaultDontShowAgain, String title) {
        super(parent, dialogId);

        setDialogView(contentView);
        dontShowAgainBox = (CheckBox) contentView.findViewById(R.id.dialog_check_box);

        // Example: under read-only access, id 158 gives isReady false, so the box is GONE and
        // unchecked whatever the flags say; id 200 lets the flags decide.
        boolean isReady = !isSuppressionDisabled(dialogId);
        dontShowAgainBox.setVisibility(showDontShowAgain && isReady ? View.VISIBLE : View.GONE);
        dontShowAgainBox.setChecked(defaultDontShowAgain && isReady);

        if (AppLog.isNotEmpty(title)) {
            setTitle(title);
        }
        messageView = (TextView) contentView.findViewById(R.id.label);
        // Lets links inside the formatted message text respond to taps.
        messageView.setMovementMethod(new LinkMovementMethod());

        // Not cancelable by default; subclasses such as SuppressibleInfoDialog and YesNoDialog
        // turn this back on.
        setCancelable(false);
        extraTextView = (TextView) contentView.findViewById(R.id.extra_text_label);
        linkView = (LinkTextView) contentView.findViewById(R.id.extra_link);
        // After showing, the window is resized to wrap its content.
        setOnShowListener(this::sizeWindow);
    }

    private void sizeWindow(DialogInterface dialog) {
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Writes the key to the suppressed map and ticks the box only the first time. isDismissed
     * reads the dismissed map, so this alone does not make showIfNotSuppressed skip the dialog.
     */
    public void markSeen() {
        if (! getAppContext().getSuppressedMap().containsKey(getSuppressKey())) {
            dontShowAgainBox.setChecked(true);
            getAppContext().getSuppressedMap().put(getSuppressKey(), "");
            getAppContext().persist();
        }
    }

    /**
     * Every read and write of the stored choice goes through this key, so overriding it moves the
     * dialog to a different entry.
     */
    protected String getSuppressKey() {
        return String.valueOf(dialogId);
    }

    @Override
    public boolean isDismissed() {
        return MessageDialogBase.isDismissed(getSuppressKey());
    }

    @Override
    public Runnable getCompletionAction() {
        return completionAction;
    }

    /** Shows the dialog, unless the user asked not to see it again: then its completion action runs at once. */
    public void showIfNotSuppressed() {
        if (isDismissed()) {
            if (completionAction != null) {
                completionAction.run();
            }
        } else {
            show();
        }
    }

    public void setCompletionAction(Runnable completionAction) {
        this.completionAction = completionAction;
    }

    public void setMessage(String message) {
        messageView.setText(ViewUtils.formatText(message));
    }

    public void setMessage(int messageResId) {
        setMessage(ResourceStrings.getString(messageResId));
    }

    /**
     * The callback may be null; runAndClose passes it through runSafely.
     */
    public void setNegativeButton(String negativeButton, Runnable negativeCallback) {
        negativeCallback = wrapWithDismiss(negativeCallback);
        // The reassigned parameter is not effectively final, so it is copied into a local that the
        // lambda can capture.
        Runnable finalNegativeCallback = negativeCallback;
        setButton(DialogInterface.BUTTON_NEGATIVE, negativeButton, (dialog, which) -> runNegativeCallback(finalNegativeCallback, dialog, which));
    }

    private static void runNegativeCallback(Runnable negativeCallback, DialogInterface dialog, int which) {
        negativeCallback.run();
    }

    public void setPositiveButton(String positiveButton, Runnable positiveCallback) {
        positiveCallback = wrapWithDismiss(positiveCallback);
        Runnable finalPositiveCallback = positiveCallback;
        setButton(DialogInterface.BUTTON_POSITIVE, positiveButton, (dialog, which) -> runPositiveCallback(finalPositiveCallback, dialog, which));
    }

    private static void runPositiveCallback(Runnable positiveCallback, DialogInterface dialog, int which) {
        positiveCallback.run();
    }


    public void setNeutralButton(String neutralButton, Runnable neutralCallback) {
        neutralCallback = wrapWithDismiss(neutralCallback);
        Runnable finalNeutralCallback = neutralCallback;
        setButton(DialogInterface.BUTTON_NEUTRAL, neutralButton, (dialog, which) -> runNeutralCallback(finalNeutralCallback, dialog, which));
    }

    private static void runNeutralCallback(Runnable neutralCallback, DialogInterface dialog, int which) {
        neutralCallback.run();
    }

    /**
     * Set cancellation callback for dialog.
     */
    public void setCancelCallback(Runnable cancelCallback) {
        // Unlike button presses, cancelling does not store the check box choice; it runs the
        // callback and removes the dialog.
        setOnCancelListener(dialog -> SuppressibleDialog.this.runCancelCallback(cancelCallback, dialog));
    }

    private void runCancelCallback(Runnable cancelCallback, DialogInterface dialog) {
        cancelCallback.run();
        activity.removeDialog(dialogId);
    }

    private Runnable wrapWithDismiss(Runnable callback) {
        return () -> runAndClose(callback);
    }

    /**
     * The choice is saved before the callback, so the callback already sees it; removeDialog runs
     * last and drops the activity-managed dialog.
     */
    private void runAndClose(Runnable callback) {
        persistIfChecked();
        MessageDialogBase.runSafely(callback);
        activity.removeDialog(dialogId);
    }

    /**
     * Stores the "Don't show again" choice when the check box is checked.
     */
    public void persistIfChecked() {
        if (dontShowAgainBox.isChecked()) {
            persistDontShowAgain(getSuppressKey());
        }
    }

    protected void persistDontShowAgain(String key) {
        // Only predefined ids reach SuppressedKeys and user storage. When RequestParams.skipLookup
        // is set, find returns null, so only the dismissed map is written.
        if (AppLog.isNotEmpty(key) && PredefinedMessages.find(key) != null) { //predefined dialog
            recordSuppressed(key);
        }
        MessageDialogBase.markDismissed(key);
    }

    protected static void recordSuppressed(String id) {
        SuppressedKeys.recordKey(id);
        PersistentSettings2 persistent = UserPersistentStorage.instance();
        // Without user storage, the key is still recorded in SuppressedKeys.
        if (persistent != null) {
            persistent.getSuppressedMap().put(id, "");
            persistent.save();
        }
    }

    public void setExtraText(CharSequence text) {
        // Null or empty text hides the view and leaves its old text in place.
        boolean empty = AppLog.isEmpty(text);
        extraTextView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            extraTextView.setText(text);
        }
    }

    public void setExtraLink(CharSequence text, Runnable linkClickCallback) {
        if (linkView != null) {
            linkView.setText(text);
            linkView.setVisibility(View.VISIBLE);
            // With a null callback, the link keeps whatever click handling it already had.
            if (linkClickCallback != null) {
                linkView.linkClickCallback(linkClickCallback, false);
            }
        }
    }

    /**
     * Outside read-only access, every dialog id stays suppressible.
     */
    private boolean isSuppressionDisabled(int dialogId) {
        if (Control.getInstance().getReadOnlyState().isReadOnlyAccess()) {
            return nonSuppressibleCodes.contains(dialogId);
        }
        return false;
    }

}
