package listeners;

import callback.ResponseCallback;
import messages.FeatureUpdateMessage;

/**
 * Receives the updates of a subscription on the message channel (onUpdate), or its failure text.
 */
public abstract class BaseUpdateListener extends ResponseCallback {

    protected abstract void onUpdate(FeatureUpdateMessage itm);

    protected abstract void onFailure(String err);

    @Override
    protected final void onResponse(FeatureUpdateMessage message) {
        onUpdate(message);
    }

    @Override
    protected final void onError(String error) {
        onFailure(error);
    }
}
