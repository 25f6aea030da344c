package listeners;

import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;
import utils.AppLog;

/**
 * Receives the reply of a request on the message channel: a reply whose SUCCESS field is false goes
 * to onFailure with its message text, any other reply to onMessage; a failed send or a timeout goes
 * to onError. onProgress tells that the request is still being worked on.
 */
public abstract class ListenerAdapter extends ResponseCallback {

    protected abstract void onMessage(FeatureUpdateMessage message);

    protected abstract void onError(String reason);

    /** A reply that reports a failure; logged unless a subclass does more. */
    protected void onFailure(String statusText, FeatureUpdateMessage message) {
        AppLog.warning(getClass().getName() + ": request failed: " + statusText);
    }

    public void onProgress() {
    }

    @Override
    protected final void onResponse(FeatureUpdateMessage message) {
        if (Boolean.FALSE.equals(FieldKeys.SUCCESS.get(message))) {
            onFailure(FieldKeys.MESSAGE.get(message), message);
        } else {
            onMessage(message);
        }
    }
}
