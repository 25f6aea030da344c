/*
 * Receives allowed features with a success flag, and reports readiness.
 */
package app.control;

public interface StatusListener {
    void onResult(AllowedFeatures features, boolean success);

    boolean isReady();
}
