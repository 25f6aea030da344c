package atws.shared.analytics;


import utils.AppLog;

import atws.shared.app.AppHolder;
import atws.shared.feedback.FeedbackUtil;

/**
 * The beta feedback: available in builds that collect it, it logs events and opens the feedback form.
 */
public class FeedbackManager {

    public static boolean isAvailable() {
        return AppHolder.instance() != null && FeedbackUtil.feedbackAddress() != null;
    }

    public static void logEvent(String event) {
        AppLog.log("Feedback event: " + event, true);
    }

    /** Opens the feedback form about the trading assistant. */
    public static void openIbotFeedback() {
        FeedbackUtil.openFeedback("topic=ibot");
    }
}
