/*
 * Helpers for option exercise. One shows or hides a view according to whether exercise is enabled
 * and a value is present. The other opens the exercise screen from the current activity for a
 * record, after checking the record, the activity and the account state.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import account.Account;
import app.control.Control;
import app.control.OptionExerciseRecord;
import utils.AppLog;
import atws.shared.app.AppHolder;

public class ExerciseUtils {


    /**
     * Updates visibility of text field based on permissions and string value set
     *
     * @return Whether to view is visible or gone.
     */
    public static boolean updateIfAccessible(View view, String value) {
        boolean show = false;

        if (view != null) {
            // The view is shown only when exercise is enabled and the value is non-empty and not
            // equal to "false". For example, "3" shows the view, while "false" or an empty string
            // hides it.
            show = Control.getInstance().getReadOnlyState().isOptionExerciseEnabled() && AppLog.isNotEmpty(value) && !AppLog.equal(Boolean.FALSE.toString(), value);
            ViewUtils.setVisible(view, show);
        }

        return show;
    }

    public static void openOptionExercise(OptionExerciseRecord optionExerciseRecord) {
        if (optionExerciseRecord == null) {
            AppLog.logError("Record is missing. Cannot open Option Exercise screen.");
            return;
        }

        Activity activity = AppHolder.instance().getCurrentActivity();
        if (activity == null) {
            AppLog.logError("Activity is missing. Cannot open Option Exercise screen.");
            return;
        }

        Account acc = Control.getInstance().getSelectedAccount();
        boolean isValidAccount = (acc != null) && (acc.isValid());

        // Without a valid account, the screen still opens while the app is in the foreground, but
        // in the background the call returns silently.
        if (!isValidAccount && AppHolder.instance().isInBackground()) {
            return;
        }

        Intent intent = new Intent(activity, AppHolder.instance().optionExerciseActivity());
        // The screen receives only the record's conid-exchange value, under this extra key.
        intent.putExtra("atws.activity.conidExchange", optionExerciseRecord.getConidExchange());

        activity.startActivity(intent);
    }
}
