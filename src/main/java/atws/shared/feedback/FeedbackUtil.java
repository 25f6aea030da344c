/*
 * Builds a send intent for a feedback e-mail and lets the user pick a mail app through a chooser.
 * The chooser starts from the current screen or, when there is none, from the application context.
 */
package atws.shared.feedback;

import android.app.Activity;
import android.content.Intent;

import text.TemplateFormatter;
import atws.shared.app.AppHolder;

/**
 * Opens the feedback form: an e-mail to the company's address, with the link's query (topic) as its subject.
 */
public class FeedbackUtil {

    public static String feedbackAddress() {
        return TemplateFormatter.resolvePattern("${companyEmail}");
    }

    public static void openFeedback(String query) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackAddress()})
                .putExtra(Intent.EXTRA_SUBJECT, "Feedback" + (query != null ? " (" + query + ")" : ""));
        Activity a = AppHolder.instance().getCurrentActivity();
        if (a != null) {
            a.startActivity(Intent.createChooser(intent, null));
        } else {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            AppHolder.instance().getContext().startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
