package atws.shared.app;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * A notice from the trading assistant that the next screen shows once.
 */
public class IBotDisplay {
    private final String m_message;
    private boolean m_shown;

    public IBotDisplay(String message) {
        m_message = message;
    }

    /** Shows the notice on the activity unless it was shown already; true when shown now. */
    public boolean show(Activity activity) {
        if (m_shown || activity == null || activity.isFinishing()) {
            return false;
        }
        m_shown = true;
        new AlertDialog.Builder(activity).setMessage(m_message).setPositiveButton(android.R.string.ok, null).show();
        return true;
    }
}
