package atws.shared.activity.task;

import android.content.Intent;

import java.io.Serializable;

/**
 * A task chosen on one screen and run by another, passed in an intent.
 */
public class TaskIntents {
    public static final String TASK_KEY = "atws.task";

    private TaskIntents() {
    }

    public static Intent putTask(Intent intent, Serializable task) {
        return intent.putExtra(TASK_KEY, task);
    }

    /**
     * @return the task of the intent, or null
     */
    @SuppressWarnings("unchecked")
    public static <T> T getTask(Intent intent) {
        return intent == null ? null : (T) intent.getSerializableExtra(TASK_KEY);
    }
}
