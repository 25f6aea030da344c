package common;

import android.os.Handler;
import android.os.Looper;

import utils.AppLog;

/**
 * Runs the app's notifications to listeners (e.g. the feature switches to the screens' menus) on the
 * UI thread, one at a time, after the current task.
 */
public class Dispatcher {
    private static volatile boolean s_shutdown;

    public static boolean isRunning() {
        return !s_shutdown;
    }

    public static void submit(Runnable task) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                AppLog.err("Dispatcher task failed", t);
            }
        });
    }

    public static void shutdown() {
        s_shutdown = true;
    }
}
