package atws.shared.activity.task;

import android.content.Intent;


/**
 * A task chosen on one screen and run by another, passed in an intent.
 */
public class TaskIntents {
    public static final String TASK_KEY = "atws.task";

    private TaskIntents() {
    }

    /**
     * @return the task of the intent, or null
     */
    @SuppressWarnings("unchecked")
    public static <T> T getTask(Intent intent) {
        return intent == null ? null : (T) intent.getSerializableExtra(TASK_KEY);
    }
}
