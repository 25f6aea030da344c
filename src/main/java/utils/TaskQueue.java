package utils;

import android.os.Handler;
import android.os.HandlerThread;

import utils.AppLog;

/**
 * A thread that runs the tasks given to it one by one, in order. It is a Looper thread: a task may make a Handler
 * of its own there.
 */
public class TaskQueue {
    private final HandlerThread m_thread;
    private volatile Handler m_handler;
    private volatile boolean m_stopped;

    public TaskQueue(String name) {
        m_thread = new HandlerThread(name);
        m_thread.setDaemon(true);
    }

    public synchronized void startQueue() {
        if (m_handler == null) {
            m_thread.start();
            m_handler = new Handler(m_thread.getLooper());
        }
    }

    /** Tasks enqueued after stopQueue() are dropped; the first task starts the thread if needed. */
    public void enqueue(Runnable task) {
        if (!m_stopped) {
            startQueue();
            m_handler.post(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    handleUncaughtException(Thread.currentThread(), t);
                }
            });
        }
    }

    public void post(Runnable task) {
        enqueue(task);
    }

    /** The tasks already queued still run; then the thread ends. */
    public void stopQueue() {
        m_stopped = true;
        m_thread.quitSafely();
    }

    /** Ends the thread now; queued tasks are dropped. */
    public void terminate() {
        m_stopped = true;
        m_thread.quit();
    }

    /** Whether the caller runs on this queue's thread. */
    public boolean isCurrentThread() {
        return Thread.currentThread() == m_thread;
    }

    protected void handleUncaughtException(Thread thread, Throwable throwable) {
        AppLog.err("Task failed in " + thread.getName(), throwable);
    }
}
