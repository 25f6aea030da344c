package atws.shared.diagnostics;

import android.app.Activity;

import utils.AppLog;

import atws.shared.upload.Uploader;

/**
 * Sends the app's diagnostics (the log) from a screen, after a problem the user reports.
 */
public class DiagnosticsHelper {

    /**
     * @param silent no toast about the result
     * @param fromAuthenticator the authenticator's screens asked for it
     */
    public static void send(final Activity activity, final boolean silent, boolean fromAuthenticator) {
        AppLog.log("DiagnosticsHelper.send(fromAuthenticator=" + fromAuthenticator + ")", true);
        Uploader.uploadErrorReport(activity,
                silent ? null : () -> android.widget.Toast.makeText(activity, atws.shared.R.string.UPLOAD_TOAST, android.widget.Toast.LENGTH_SHORT).show(),
                silent ? null : () -> android.widget.Toast.makeText(activity, atws.shared.R.string.LOG_UPLOAD_FAILED_MESSAGE, android.widget.Toast.LENGTH_SHORT).show());
    }
}
