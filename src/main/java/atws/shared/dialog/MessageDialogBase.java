/*
 * Inflates a subclass-chosen layout and wires its message label, "Don't show again" check box,
 * buttons, and optional link and header. On dismissal it stores the check box choice through the
 * subclass's storeDontShowAgain, then runs the one-shot dismissCallback. The static helpers read
 * and write two app-wide maps, dismissed and suppressed. Both maps are keyed by the dialog id as a
 * decimal string, and only the presence of a key matters.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.VerticalEllipsisForConfig;

/**
 * Base class for dialogs that show
 *  - message text
 *  - "Don't show again" check box
 *  - optional header and extra link.
 */
public abstract class MessageDialogBase extends BaseDialog {

    protected final TextView messageView;
    protected final CheckBox dontShowAgainBox;
    private final Button positiveButton;
    private final Button negativeButton;
    protected final LinkTextView extraLink;
    protected final TextView headerView;
    /**
     * Runs at most once per dismissal: the dismiss listener clears it after running it, so a later
     * dismissal does not repeat it unless it is set again.
     */
    protected Runnable dismissCallback = null;

    private Runnable completionAction;

    protected MessageDialogBase(Activity activity, int dialogId, int layoutId) {
        super(activity, dialogId);

        // Runs after the BaseDialog constructor but before inflation and before this class's final
        // fields are assigned, so an override must not touch messageView or the other views; they
        // are still null here.
        beforeInflate();

        View contentView = getLayoutInflater().inflate(layoutId, null);
        setDialogView(contentView);

        messageView = (TextView) contentView.findViewById(R.id.label);
        // Lets a long message scroll inside the label instead of being cut off.
        messageView.setMovementMethod(new ScrollingMovementMethod());

        dontShowAgainBox = (CheckBox) contentView.findViewById(R.id.dont_show_again);

        // Both buttons are searched inside the R.id.buttons container, so any layout passed in
        // must contain that container.
        positiveButton = (Button) contentView.findViewById(R.id.buttons).findViewById(R.id.positive_button);
        negativeButton = (Button) contentView.findViewById(R.id.buttons).findViewById(R.id.negative_button);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The choice is stored before the callback runs, so the callback already sees the
                // persisted state.
                applyDontShowAgain();
                runSafely(dismissCallback);
                dismissCallback = null;
            }
        });

        // The link and header are looked up without casting checks on presence; layouts may omit
        // them, which is why setExtraLink and setHeader test for null.
        extraLink = (LinkTextView) contentView.findViewById(R.id.extra_link);
        headerView = (TextView) contentView.findViewById(R.id.header_label);
    }

    /**
     * Called only from applyDontShowAgain, and only while the check box is checked.
     */
    protected abstract void storeDontShowAgain();

    protected void beforeInflate() {
    }

    /**
     * Only key presence is tested; markDismissed stores an empty string as the value.
     */
    public static boolean isDismissed(String id) {
        return getAppContext().getDismissedMap().containsKey(id);
    }

    /**
     * The int overloads convert the id to its decimal text, e.g. 139 becomes "139", so int and
     * String callers share the same keys.
     */
    public static boolean isDismissed(int dialogId) {
        return isDismissed(String.valueOf(dialogId));
    }

    public static boolean isSuppressed(int dialogId) {
        return isSuppressed(String.valueOf(dialogId));
    }

    public static boolean isSuppressed(String id) {
        return getAppContext().getSuppressedMap().containsKey(id);
    }

    public static void markDismissed(int dialogId) {
        markDismissed(String.valueOf(dialogId));
    }

    public static void markDismissed(String id) {
        // Writing the same id twice just overwrites the entry; persist is called after every put.
        getAppContext().getDismissedMap().put(id, "");
        getAppContext().persist();
    }

    /**
     * A null runnable is a no-op, so optional callbacks need no checks at call sites.
     */
    static void runSafely(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    public boolean isDontShowAgainChecked() {
        return dontShowAgainBox.isChecked();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        VerticalEllipsisForConfig.apply(getWindow().getDecorView(), false);
    }

    @Override
    public Runnable getCompletionAction() {
        return completionAction;
    }

    public void setCompletionAction(Runnable completionAction) {
        this.completionAction = completionAction;
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessage(int messageResId) {
        setMessage(ResourceStrings.getString(messageResId));
    }

    public void setMessage(Spanned message) {
        messageView.setText(message);
    }

    /**
     * A no-op when the layout has no link view; otherwise it shows the link and passes the flag on
     * to the link view.
     */
    public void setExtraLink(CharSequence text, boolean showDownloadView) {
        if (extraLink != null) {
            extraLink.setText(text);
            extraLink.setVisibility(View.VISIBLE);
            extraLink.closeWebViewAfterDownload(showDownloadView);
        }
    }

    public void setHeader(CharSequence text) {
        if (headerView != null) {
            headerView.setText(text);
            headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dismiss listener already calls this, so an extra explicit call before dismissal stores
     * the choice a second time.
     */
    public void applyDontShowAgain() {
        if (dontShowAgainBox.isChecked()) {
            storeDontShowAgain();
        }
    }

    public boolean isDontShowAgainVisible() {
        return dontShowAgainBox.getVisibility() == View.VISIBLE;
    }
}
