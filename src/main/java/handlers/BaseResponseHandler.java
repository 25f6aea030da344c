package handlers;

import callback.ResponseCallback;
import messages.FeatureUpdateMessage;

/**
 * Receives the replies of one request on the message channel: each reply goes to onMessage, an
 * error reply or a failed send to onError, and a request that got no reply in time to onTimeout.
 */
public abstract class BaseResponseHandler extends ResponseCallback {

    protected abstract void onMessage(FeatureUpdateMessage msg);

    @Override
    protected final void onResponse(FeatureUpdateMessage message) {
        onMessage(message);
    }
}
