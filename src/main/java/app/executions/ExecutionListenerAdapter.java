package app.executions;

import listeners.BaseUpdateListener;

import messages.FeatureUpdateMessage;

/**
 * class to reformat incoming single execution update and send it further to relevant listener object
 */
public class ExecutionListenerAdapter extends BaseUpdateListener {

    private final ExecutionCallback listener;

    public ExecutionListenerAdapter(final ExecutionCallback listener) {
        this.listener = listener;
    }

    /**
     * Each update becomes a new Execution holding every ExecutionField extracted from the update's
     * block, passed to the listener.
     */
    @Override
    protected void onUpdate(FeatureUpdateMessage itm) {
        Execution execution = new Execution();
        ExecutionParser.writeExecutions(itm, execution);
        listener.onExecution(execution);
    }
    
    @Override
    protected void onFailure(final String err) {
        listener.onError(err);
    }

}
