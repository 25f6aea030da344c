package atws.shared.ui.component;

import utils.AppLog;

/**
 * Switch and helpers of the UI timing logs.
 */
public class UiDebugFlags {
    public static boolean enabled = false;

    private UiDebugFlags() {
    }

    private static long s_traceStart;

    /** Starts timing a UI step (see endTrace). */
    public static void startTrace() {
        s_traceStart = System.nanoTime();
    }

    /** Logs the event with the time since startTrace. */
    public static void endTrace(String event) {
        AppLog.debug("UI event: " + event + " in " + (System.nanoTime() - s_traceStart) / 1000000 + " ms");
    }

    public static void logEvent(String event) {
        AppLog.debug("UI event: " + event);
    }

    /**
     * Logs the event with the stack that led to it.
     */
    public static void traceEvent(String event) {
        AppLog.debug("UI event: " + event, new Exception("trace"));
    }
}
