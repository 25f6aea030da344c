/*
 * Hooks a preference so that a click uploads the error report. A short toast then reports success
 * or failure, and when finishAfter is set the activity closes after a successful upload.
 */
package atws.shared.log;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import atws.shared.R;
import atws.shared.upload.Uploader;

/**
 * The settings' "upload log" entry: a click sends the log.
 */
public class LogUploadHelper {

    public static void bind(Preference preference, final FragmentActivity activity, final boolean finishAfter) {
        if (preference == null) {
            return;
        }
        preference.setOnPreferenceClickListener(p -> {
            Uploader.uploadErrorReport(activity, () -> {
                Toast.makeText(activity, R.string.UPLOAD_TOAST, Toast.LENGTH_SHORT).show();
                if (finishAfter) {
                    activity.finish();
                }
            }, () -> Toast.makeText(activity, R.string.LOG_UPLOAD_FAILED_MESSAGE, Toast.LENGTH_SHORT).show());
            // Returning true marks the click as handled.
            return true;
        });
    }
}
