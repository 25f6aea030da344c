package app.executions;

/**
 * Receives single executions from ExecutionListenerAdapter, or the failure text.
 */
public interface ExecutionCallback {

    /**
     * 
     * @param e - execution details
     */
    void onExecution(final Execution e);

    /**
     * process execution request error
     * @param error - details
     */
    void onError(final String error);

}
