package atws.app;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import notices.ReconnectNotice;

/**
 * Notices that arrive while logging in or reconnecting (e.g. the reconnect notice): shown as dialogs on the screen
 * the login subscription is bound to, kept while no screen is bound, and shown again when one binds.
 */
public class AsyncDialogHandler {

    private final LoginSubscription m_subscription;
    private final List<ReconnectNotice> m_pending = new ArrayList<>();
    private Dialog m_shown;

    AsyncDialogHandler(LoginSubscription subscription) {
        m_subscription = subscription;
    }

    public synchronized void show(ReconnectNotice notice) {
        m_pending.add(notice);
        Activity a = m_subscription.getActivity();
        if (a != null) {
            a.runOnUiThread(() -> restore(a));
        }
    }

    /** Shows the first pending notice on the activity. */
    public synchronized void restore(Activity activity) {
        if (m_pending.isEmpty() || m_shown != null || activity == null || activity.isFinishing()) {
            return;
        }
        final ReconnectNotice notice = m_pending.get(0);
        m_shown = new AlertDialog.Builder(activity)
                .setMessage(notice.getMessage())
                .setPositiveButton(android.R.string.ok, (d, w) -> onDone(notice, activity))
                .setOnCancelListener(d -> onDone(notice, activity))
                .show();
    }

    private synchronized void onDone(ReconnectNotice notice, Activity activity) {
        m_pending.remove(notice);
        m_shown = null;
        restore(activity);
    }

    /** The activity goes away: its dialog closes, the notice stays pending. */
    public synchronized void release(Activity activity) {
        if (m_shown != null) {
            m_shown.dismiss();
            m_shown = null;
        }
    }

    public synchronized void clear() {
        m_pending.clear();
        if (m_shown != null) {
            m_shown.dismiss();
            m_shown = null;
        }
    }
}
