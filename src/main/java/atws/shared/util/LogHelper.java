/*
 * Routes log messages either to the app's own logger or to Android logcat, depending on whether a
 * current user or current exception is set.
 */
package atws.shared.util;

import android.util.Log;

import common.ExceptionFormatter;
import atws.shared.app.AccountInfo;
import com.ib.ibkey.model.IbKeyInfo;

public class LogHelper {

    public static void logInfo(String msg) {
        // With a user or exception set, the message reaches the log file only when IbKeyInfo debug
        // is enabled and is dropped otherwise. With neither set, it goes to logcat under tag aTws.
        if (AccountInfo.getCurrentUser() != null || ExceptionFormatter.getCurrentException() != null) {
            if (IbKeyInfo.isDebugEnabled()) {
                utils.AppLog.logToFile(msg, true);
            }
        } else {
            Log.i("aTws", msg);
        }
    }

    public static void logError(String msg, Throwable e) {
        if (AccountInfo.getCurrentUser() != null || ExceptionFormatter.getCurrentException() != null) {
            // A null throwable selects the message-only call in both branches.
            if (e != null)
                utils.AppLog.logException(msg, e);
            else
                utils.AppLog.logError(msg);
        } else {
            if (e != null)
                Log.e("aTws", msg, e);
            else
                Log.e("aTws", msg);
        }
    }
}
