package atws.shared.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * A message from the server or a web app with one button per choice (up to three); the id of the
 * chosen button is passed to the callback. A suppressible message offers "don't show again".
 */
public class MessageDialogController extends SuppressibleDialog {

    public interface Callback {
        void onSelected(String action);
    }

    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

    private final boolean m_dismissable;
    private final boolean m_suppressible;
    private Callback m_callback;

    public MessageDialogController(Activity activity, int dialogId, String title, String text, String[] items, String[] ids,
                                   boolean dismissable, boolean suppressible) {
        super(activity, dialogId, suppressible, false, title);
        m_dismissable = dismissable;
        m_suppressible = suppressible;
        setMessage(text);
        setCancelable(dismissable);
        if (items != null) {
            for (int i = 0; i < items.length && i < BUTTONS.length; i++) {
                final String action = ids != null && i < ids.length ? ids[i] : items[i];
                final Runnable onClick = new Runnable() {
                    @Override
                    public void run() {
                        final Callback callback = m_callback;
                        if (callback != null) {
                            callback.onSelected(action);
                        }
                    }
                };
                if (BUTTONS[i] == DialogInterface.BUTTON_POSITIVE) {
                    setPositiveButton(items[i], onClick);
                } else if (BUTTONS[i] == DialogInterface.BUTTON_NEGATIVE) {
                    setNegativeButton(items[i], onClick);
                } else {
                    setNeutralButton(items[i], onClick);
                }
            }
        }
    }

    public void setCallback(Callback callback) {
        m_callback = callback;
    }

    public boolean isDismissable() {
        return m_dismissable;
    }

    public boolean isSuppressible() {
        return m_suppressible;
    }

    /**
     * A message of the server is shown whenever it comes.
     */
    @Override
    public boolean isDismissed() {
        return false;
    }
}
