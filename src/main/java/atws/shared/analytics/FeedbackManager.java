package atws.shared.analytics;


import android.app.Activity;
import android.content.Intent;

import utils.AppLog;

import atws.shared.app.AppHolder;
import atws.shared.feedback.FeedbackUtil;

/**
 * The beta feedback: available in builds that collect it, it logs events and opens the assistant's feedback.
 */
public class FeedbackManager {

    public static boolean isAvailable() {
        return AppHolder.instance() != null && FeedbackUtil.feedbackAddress() != null;
    }

    public static void logEvent(String event) {
        AppLog.log("Feedback event: " + event, true);
    }

    /** Opens the trading assistant in its feedback mode (its "feedback" intent). */
    public static void openIbotFeedback() {
        Activity a = AppHolder.instance().getCurrentActivity();
        Intent intent = new Intent(AppHolder.instance().getContext(), AppHolder.instance().ibBotActivity()).putExtra("atws.bot.intent.id", "feedback");
        if (a != null) {
            a.startActivity(intent);
        } else {
            AppHolder.instance().getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
