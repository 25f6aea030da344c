package atws.shared.dialog;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import atws.shared.app.AppHolder;

/**
 * A dialog of a screen, known by its id (the id the screen creates it for). A dialog the user
 * chose not to see again (isDismissed) is not shown: its completion action runs instead.
 */
public class BaseDialog extends AlertDialog {
    protected final Activity activity;
    protected final int dialogId;
    private View m_dialogView;

    public BaseDialog(Activity activity, int dialogId) {
        super(activity);
        this.activity = activity;
        this.dialogId = dialogId;
        setOwnerActivity(activity);
    }

    /**
     * Where the dialogs keep the user's choices ("don't show again").
     */
    protected static AppHolder getAppContext() {
        return AppHolder.instance();
    }

    public int getDialogId() {
        return dialogId;
    }

    protected void setDialogView(View view) {
        m_dialogView = view;
        setView(view);
    }

    public View getContentView() {
        return m_dialogView;
    }

    /**
     * @return true when the user chose not to see this dialog again
     */
    public boolean isDismissed() {
        return false;
    }

    /**
     * @return what runs in place of a dialog that is not shown, or null
     */
    public Runnable getCompletionAction() {
        return null;
    }

    public void display() {
        show();
    }

    @Override
    public void show() {
        if (isDismissed()) {
            final Runnable completion = getCompletionAction();
            if (completion != null) {
                completion.run();
            }
            if (activity != null) {
                activity.removeDialog(dialogId);
            }
            return;
        }
        if (activity != null && activity.isFinishing()) {
            return;
        }
        super.show();
    }
}
