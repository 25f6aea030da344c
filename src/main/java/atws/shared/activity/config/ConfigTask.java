/*
 * Handles the server's reply to a settings request for a screen. A response runs onSuccess, moved
 * onto the activity's UI thread when getActivity gives one. An error is always logged with the
 * message text and, when showError holds and an activity exists, shown as a long toast.
 */
package atws.shared.activity.config;

import android.app.Activity;
import android.widget.Toast;

import params.RequestParams;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import utils.AppLog;

/**
 * The reply to a settings change sent to the server: onSuccess runs on the UI thread of the
 * screen; an error is logged and, when asked, shown.
 */
public abstract class ConfigTask extends ResponseCallback {
    private final RequestParams m_params;
    private final String m_message;
    private final boolean m_showError;

    /**
     * Errors are shown by default.
     */
    public ConfigTask(RequestParams params, String message) {
        this(params, message, true);
    }

    public ConfigTask(RequestParams params, String message, boolean showError) {
        m_params = params;
        m_message = message;
        m_showError = showError;
    }

    protected abstract Activity getActivity();

    protected abstract void onSuccess();

    @Override
    protected void onResponse(FeatureUpdateMessage message) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess();
                }
            });
        } else {
            // With no activity onSuccess runs on whatever thread delivered the response, so it
            // must not touch views in that case.
            onSuccess();
        }
    }

    @Override
    protected void onError(final String error) {
        AppLog.warning("ConfigTask " + m_message + " failed: " + error);
        final Activity activity = getActivity();
        // A null activity also suppresses the toast, as there is no context to show it in.
        if (m_showError && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
