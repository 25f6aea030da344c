package atws.activity.base;

import android.app.Activity;
import android.content.Context;

/**
 * A screen's dialog that tells a message or an error (its data); the screen decides how each is
 * shown.
 */
public abstract class BaseDialog extends atws.shared.dialog.BaseDialog {
    protected final Context context;

    public BaseDialog(Activity activity) {
        super(activity, 0);
        context = activity;
    }

    protected abstract void onError(String message, String details, int code);

    protected abstract void onMessage(String message);

    /** Shows the error's details in the dialog. */
    protected void showError(String details, int code) {
        setMessage(code != 0 ? details + " (" + code + ")" : details);
    }

    public void setData(Data data) {
        if (data == null) {
            return;
        }
        if (data.m_details != null) {
            onError(data.m_message, data.m_details, data.m_code);
        } else {
            onMessage(data.m_message);
        }
    }

    /** A message, or an error with its details and code. */
    public static class Data {
        private final String m_message;
        private final String m_details;
        private final int m_code;

        public Data(String message, String details, int code) {
            m_message = message;
            m_details = details;
            m_code = code;
        }
    }
}
