package atws.shared.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import utils.AppLog;
import common.ExceptionFormatter;

import atws.shared.app.AppHolder;
import atws.shared.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Class intercepts crashes
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Set once a relaunch activity has been started, so every later restart request in this
     * process returns false and at most one relaunch happens.
     */
    private static boolean restartScheduled;
    /**
     * Records whether the crash marker file existed when the handler was built. clearCrashReport
     * deletes the file only when this is set.
     */
    private static boolean crashReportExists;

    /**
     * Field initializers run before the constructor body, so this holds the handler that was
     * installed before this one replaced it.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static CrashHandler instance;

    private static AccountInfo callback;

    public static CrashHandler getInstance() {
        return instance;
    }

    public static void setCallback(AccountInfo callback) {
        CrashHandler.callback = callback;
    }

    private static String getCrashDirectory() {
        return AppHolder.instance().getApplication().getFilesDir().getAbsolutePath();
    }

    /**
     * Becomes the process-wide default handler. The previous default was already captured in
     * defaultHandler, so crashes can still be passed on to it.
     */
    public CrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(this);
        crashReportExists = hasCrashReport();
        instance = this;
    }

    /**
     * Logs the crash, frees view memory on OutOfMemoryError and shuts the account down through the
     * callback. The finally block then always tries a restart, even if an earlier step throws.
     */
    @Override
    public void uncaughtException(final Thread p_thread, final Throwable p_ex) {
        try {
            AppLog.err("Uncaught exception in thread " + p_thread.getName(), p_ex);
            logException("Uncaught exception in thread " + p_thread.getName(), p_ex);
            if (p_ex instanceof OutOfMemoryError) {
                ViewUtils.releaseMemory();
            }
            callback.shutdown(true, false, false);
        } finally {
            // Kept in finally so that a failure while logging or shutting down still ends in a
            // relaunch or in the previous handler.
            reportUncaught(p_thread, p_ex);
        }
    }

    /**
     * The previous handler sees the crash only when no relaunch was started. If restartAfterCrash
     * throws, restarted stays false and the crash is still forwarded. A null thread, or no
     * previous handler (a later crash of a run whose relaunch is scheduled, where none was
     * installed), forwards nothing.
     */
    public void reportUncaught(Thread p_thread, Throwable p_ex) {
        boolean restarted = false;
        try {
            restarted = restartAfterCrash(false);
        } finally {
            if (!restarted) {
                if (p_thread != null && defaultHandler != null) {
                    defaultHandler.uncaughtException(p_thread, p_ex);
                }
            }
        }
    }

    /**
     * AccountInfo.onAppRestarted is called only when restartNow returns true. If restartNow
     * throws, the exception propagates without that call.
     */
    public static boolean restartAfterCrash(final boolean p_killedByOS) {
        boolean res = false;
        try {
            res = restartNow(p_killedByOS);
        } finally {
            if (res) {
                AccountInfo.onAppRestarted();
            }
        }
        return res;
    }

    public static boolean restartNow(final boolean p_killedByOS) {
        return restartApp(p_killedByOS, true);
    }

    /**
     * Relaunches the launcher activity in a fresh task. After an OS kill the intent carries the
     * restore extra and no marker is written. After a crash the marker must be written first, so a
     * failed write means no relaunch. restartDelay is only logged. Crashes of several threads
     * at once take turns here, so only the first of them relaunches.
     */
    public static synchronized boolean restartApp(final boolean p_killedByOS, final boolean restartDelay) {
        Log.i("aTws", "restartApp(killedByOS=" + p_killedByOS + ",delayRestart=" + restartDelay);
        Context ctx = AppHolder.instance().getApplication().getBaseContext();
        PackageManager pm = ctx.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(ctx.getPackageName());
        boolean shouldRestart;
        if (p_killedByOS) {
            shouldRestart = !restartScheduled;
            launchIntent.putExtra("restore.rw.from.kill", true);
        } else {
            // Short-circuit: once a restart is scheduled, the marker file is not rewritten.
            shouldRestart = !restartScheduled && writeCrashReport();
        }
        if (shouldRestart) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Log.w("aTws", "Restarting app not delayed: killedByOS=" + p_killedByOS + " SDK:" + Build.VERSION.SDK_INT);
            ctx.startActivity(launchIntent);
            // Set only after startActivity returns, so a throwing startActivity leaves further
            // restarts allowed.
            restartScheduled = true;
            return true;
        }
        return false;
    }

    /**
     * Returns true if the application and this handler are set up, the app is not exiting or logged out
     * and no crash happened within the last minute
     */
    public static boolean shouldReportCrash() {
        // wasRecentCrash reads the marker file's modification time. A crash recorded within the
        // last 60 s suppresses reporting.
        return AppHolder.instance().getApplication() != null && instance != null && !AppHolder.instance().isExiting() && !AutoLogout.isLoggedOut() && !wasRecentCrash();
    }

    /**
     * Just creates non-empty file which signals existed crash report!
     *
     * @return true if report was successfully written
     */
    private static boolean writeCrashReport() {
        try {
            String fileName = getCrashDirectory() + "/crash.log";
            File f = new File(fileName);
            // Opened without append, so the file always ends up holding one byte. Each write
            // refreshes lastModified, which getLastCrashTime reads.
            FileOutputStream os = new FileOutputStream(f, false);
            try {
                os.write(1);
                os.flush();
            } finally {
                os.close();
            }
            logMessage("Crash report updated " + new Date());
            return true;
        } catch (Exception p_e) {
            logException("Failed to update crash report!", p_e);
        } catch (Throwable p_e) {
            logException("Failed to update crash report!", p_e);
        }
        return false;
    }

    public static boolean hasCrashReport() {
        try {
            String fileName = getCrashDirectory() + "/crash.log";
            File f = new File(fileName);
            return f.exists();
        } catch (Throwable p_e) {
            logException("Failed to get last crash report timestamp", p_e);
        }
        return false;
    }

    /**
     * Returns the marker's modification time in epoch milliseconds, or 0 when the file is absent
     * or the lookup fails.
     */
    public static long getLastCrashTime() {
        try {
            String fileName = getCrashDirectory() + "/crash.log";
            File f = new File(fileName);
            if (f.exists()) {
                return f.lastModified();
            }
        } catch (Throwable p_e) {
            logException("Failed to get last crash report timestamp", p_e);
        }
        return 0;
    }

    public static void clearCrashReport() {
        // A marker written later in this same process is kept, because the flag reflects only the
        // state at construction.
        if (!crashReportExists) {
            return;
        }
        try {
            String fileName = getCrashDirectory() + "/crash.log";
            File f = new File(fileName);
            f.delete();
        } catch (Throwable p_e) {
            logException("Failed to delete last crash report", p_e);
        }
        // Reset even if delete failed, so later calls do not retry.
        crashReportExists = false;
    }

    private static void logMessage(String p_msg) {
        Log.e("aTws", p_msg);
    }

    private static void logException(String p_msg, Throwable p_ex) {
        logMessage(p_msg);
        logMessage(ExceptionFormatter.format(p_ex));
    }

    public static boolean wasRecentCrash() {
        long lasCrashTime = getLastCrashTime();
        if (lasCrashTime > 0) {
            long diff = System.currentTimeMillis() - lasCrashTime;
            Log.i("aTws", "Found crash report! Crash happened " + (diff / 1000) + " sec ago");
            // The 60 000 ms bound is inclusive: 60 s ago counts as recent, 61 s ago does not. A
            // negative difference (clock moved back) also counts as recent.
            return diff <= 60000;
        }
        return false;
    }
}
