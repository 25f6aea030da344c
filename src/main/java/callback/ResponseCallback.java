package callback;

import messages.FeatureUpdateMessage;
import utils.AppLog;

/**
 * Receives the reply to one request sent on the message channel (app.control.Control). A reply
 * that carries an error text, a timeout or a lost connection goes to onError instead.
 */
public abstract class ResponseCallback {

    protected void onResponse(FeatureUpdateMessage message) {
    }

    protected void onError(String error) {
        AppLog.warning(getClass().getName() + ": request failed: " + error);
    }

    /**
     * Called by the channel with a reply.
     */
    public final void deliver(FeatureUpdateMessage message) {
        String error = message.getError();
        if (AppLog.isNotEmpty(error)) {
            onError(error);
        } else {
            onResponse(message);
        }
    }

    /**
     * Called by the channel when no reply will come.
     */
    public final void fail(String error) {
        onError(error);
    }

    /**
     * Called by the channel when a request got no reply in time.
     */
    public void onTimeout() {
        onError("timeout");
    }
}
