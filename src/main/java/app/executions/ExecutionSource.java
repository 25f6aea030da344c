/*
 * Supplies one execution together with the request id it belongs to.
 */
package app.executions;

public interface ExecutionSource {

    String getRequestId();

    Execution getExecution();
    
}
