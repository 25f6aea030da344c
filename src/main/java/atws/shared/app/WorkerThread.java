/*
 * One shared task queue for the process: start() creates and starts it once, post() enqueues
 * runnables, and shutdown() stops, terminates and clears it. getInstance() returns null before
 * start and after shutdown.
 */
package atws.shared.app;

import utils.AppLog;
import utils.TaskQueue;

/**
 * Single thread for all sort of synchronous purposes.
 */
public class WorkerThread extends TaskQueue {

  private static WorkerThread instance;

  public static WorkerThread getInstance() {
    return instance;
  }

  private WorkerThread() {
    super(" WorkerThread");
  }

  public static void start() {
    // A second start is logged and ignored, keeping a single queue.
    if (getInstance() != null) {
      AppLog.warn("Worker sub-system is already initialized!");
      return;
    }
    instance = new WorkerThread();
    instance.startQueue();
  }

  /**
   * Schedules execution of a runnable on worker-thread.
   */
  public void post(Runnable runnable) {
    enqueue(runnable);
  }

  public void stop() {
    stopQueue();
  }

  public static void shutdown() {
    if (instance != null) {
      instance.stop();
      instance.terminate();
      instance = null;
    }
  }

  @Override
  protected void handleUncaughtException(Thread thread, Throwable throwable) {
    // Errors from posted tasks go to the default uncaught-exception handler rather than being
    // handled here.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, throwable);
  }
}
