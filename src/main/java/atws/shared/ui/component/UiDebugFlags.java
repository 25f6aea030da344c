package atws.shared.ui.component;

import utils.AppLog;

/**
 * Switch and helpers of the UI timing logs.
 */
public class UiDebugFlags {
    public static boolean enabled = false;

    private UiDebugFlags() {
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
