package command;

import callback.ResponseCallback;
import messages.FeatureUpdateMessage;

/**
 * The handling of the reply to one command sent on the message channel: the reply goes to
 * onMessage, an error (error reply, failed send, timeout) to onError.
 */
public abstract class MessageCommand extends ResponseCallback {

    protected abstract void onMessage(FeatureUpdateMessage msg);

    @Override
    protected abstract void onError(String errorText);

    @Override
    protected final void onResponse(FeatureUpdateMessage message) {
        onMessage(message);
    }
}
