package app.executions;

import callback.ResponseCallback;

import messages.FeatureUpdateMessage;

/**
 * class to reformat incoming executions update and send it further to relevant listener object
 */
public class ExecutionsListenerAdapter extends ResponseCallback {

    private final ExecutionsCallback listener;

    public ExecutionsListenerAdapter(final ExecutionsCallback listener) {
        this.listener = listener;
    }

    /**
     * Each update becomes one ExecutionsBatch, holding the parsed executions and the MORE flag.
     */
    @Override
    protected void onResponse(FeatureUpdateMessage msg) {
        ExecutionsBatch r = new ExecutionsBatch(msg);
        listener.onExecutions(r);
    }

    @Override
    protected void onError(final String err) {
        listener.onError(err);
    }

}
