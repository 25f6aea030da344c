package app.executions;

/**
 * Receives execution batches from ExecutionsListenerAdapter, or the failure text.
 */
public interface ExecutionsCallback {

    /**
     * 
     * @param eb - a holder for a batch of executions
     */
    void onExecutions(final ExecutionsBatch eb);

    /**
     * process error from filter request
     * @param error - details
     */
    void onError(final String error);
}
