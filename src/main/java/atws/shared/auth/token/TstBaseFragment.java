/*
 * Base for the TST authentication dialog fragments. It provides a logger that prefixes messages
 * with logPrefix(), access to the TST controller, and failure reporting through the controller's
 * FingerprintAuthCallback under the call id stored in the fragment arguments.
 */
package atws.shared.auth.token;

import utils.AppLog;
import utils.DebugLogger;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.app.AppSettings;

import com.ib.fingerprint.FingerprintAuthCallback;

public abstract class TstBaseFragment extends BaseDialogFragment {

    /**
     * logPrefix() is called during field initialisation, before subclass fields exist, so
     * implementations must return a constant.
     */
    private DebugLogger m_logger = new DebugLogger("TST:  " + logPrefix() + ": ");

    protected DebugLogger log() {
        return m_logger;
    }

    /**
     * Gets the TST controller instance. Does not check for null.
     */
    protected static TokenAuth tstController() {
        return AppSettings.instance().tstController();
    }

    protected FingerprintAuthCallback callback() {
        return tstController().getCallback();
    }

    protected void authFailed(String message) {
        authFailed(message, true);
    }

    /**
     * callback fires that fp auth failed
     */
    protected void authFailed(String message, boolean allowPinAuth) {
        // Integer.MAX_VALUE stands for "no platform error code".
        authFailed(Integer.MAX_VALUE, message, allowPinAuth);
    }

    protected void authFailed(int errMsgId, String message, boolean allowPinAuth) {
        long callId = callId();
        FingerprintAuthCallback callback = callback();
        if (callback != null) {
            // The failure is delivered together with callId(). If there is no callback, only a
            // warning is logged and the failure is dropped.
            callback.authFailedWithCode(errMsgId, message, callId, allowPinAuth);
        } else {
            AppLog.warn("TstBaseFragment.authFailed ignored since callback is missing");
        }
    }

    @Override
    public void onResume() {
        log("onResume on " + this);
        super.onResume();
    }

    @Override
    public void dismiss() {
        log("dismiss on " + this);
        super.dismiss();
    }

    protected long callId() {
        // The arguments must have been set before this is called. Bundle.getLong returns 0 when
        // the key is absent.
        return getArguments().getLong("atws.uid");
    }

    /**
     * Add message to log prepended by the log prefix.
     */
    protected void log(String msg) {
        // Log messages go to the secondary log by default.
        log(msg, true);
    }

    /**
     * Add message to log prepended by the log prefix.
     */
    protected void log(String msg, boolean logOnSecondary) {
        m_logger.log(msg, logOnSecondary);
    }

    @Override
    protected abstract String logPrefix();
}
