/*
 * Classifies order status strings. A null status is always false, and the checks differ in case
 * handling.
 */
package app.orders;

import utils.AppLog;

public class OrderStatus {

    /**
     * PendingSubmit, PreSubmitted and Submitted statuses are considered active.
     */
    public static boolean isActive(String status) {
        return
                "PreSubmitted".equals(status) ||
                "PendingSubmit".equals(status) ||
                "Submitted".equals(status);
    }

    public static boolean isFinished(String status) {
        return
            "Filled".equals(status) ||
            "Cancelled".equals(status);
    }

    public static boolean isPreSubmitted(String status) {
        // Unlike isActive, this check ignores case: "presubmitted" is pre-submitted here but not
        // active.
        return AppLog.notEmpty(status) && "PreSubmitted".equalsIgnoreCase(status);
    }

    public static boolean isDoneOrPendingCancel(String status) {
        // Done means Filled or Cancelled, matched with exact case, plus PendingCancel.
        return OrderStatus.isFinished(status) || "PendingCancel".equals(status);
    }

    public static boolean isInactive(String status) {
        return AppLog.notEmpty(status) && "Inactive".equalsIgnoreCase(status);
    }

    public static boolean isFailed(String status) {
        return AppLog.notEmpty(status) && "Failed".equalsIgnoreCase(status);
    }
}
