package atws.shared.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread (file and network work of the screens).
 */
public class AppTasks {

    private static final ExecutorService s_executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AppTasks");
        t.setDaemon(true);
        return t;
    });

    public static void runInBackground(Runnable task) {
        s_executor.execute(task);
    }
}
