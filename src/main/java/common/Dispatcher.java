package common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.AppLog;

/**
 * The background thread that runs the app's notifications to listeners, one at a time.
 */
public class Dispatcher {
    private static final ExecutorService s_executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Dispatcher");
        t.setDaemon(true);
        return t;
    });

    public static boolean isRunning() {
        return !s_executor.isShutdown();
    }

    public static void submit(Runnable task) {
        s_executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                AppLog.err("Dispatcher task failed", t);
            }
        });
    }

    public static void shutdown() {
        s_executor.shutdown();
    }
}
