package atws.shared.activity.watchlist;

import android.app.Activity;

import futures.FutureRollQueue;
import model.PromptMessage;

/**
 * Shows the futures roll prompts (FutureRollDialog, dialog 60 of the screens) one after another.
 */
public final class FutureRollDialogs {
    private FutureRollDialogs() {
    }

    /** Shows the next prompt on the screen, if one is waiting. */
    public static void show(Activity activity) {
        if (activity != null && !activity.isFinishing() && FutureRollQueue.instance().hasMore()) {
            activity.showDialog(60);
        }
    }

    /**
     * A prompt came from the server: it waits its turn (a prompt already showing stays until OK,
     * which shows the next).
     */
    public static void onPrompt(Activity activity, PromptMessage prompt) {
        FutureRollQueue.instance().add(prompt);
        show(activity);
    }
}
