package atws.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Web pages the server asks to show during the login (e.g. a notice page): opened over the screen the login
 * subscription is bound to, or kept until one binds.
 */
public class WebDialogHandler {

    private final LoginSubscription m_subscription;
    private String m_pendingUrl;

    WebDialogHandler(LoginSubscription subscription) {
        m_subscription = subscription;
    }

    public synchronized void show(String url) {
        m_pendingUrl = url;
        Activity a = m_subscription.getActivity();
        if (a != null) {
            a.runOnUiThread(() -> restore(a));
        }
    }

    public synchronized void restore(Activity activity) {
        if (m_pendingUrl != null && activity != null && !activity.isFinishing()) {
            String url = m_pendingUrl;
            m_pendingUrl = null;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /** Nothing is shown by the handler itself; the pending page stays for the next screen. */
    public synchronized void release(Activity activity) {
    }

    public synchronized void clear() {
        m_pendingUrl = null;
    }
}
