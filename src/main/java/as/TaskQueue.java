package as;

import java.util.concurrent.LinkedBlockingQueue;

import utils.AppLog;

/**
 * A thread that runs the tasks given to it one by one, in order.
 */
public class TaskQueue {
    private static final Runnable STOP = () -> { };
    private final LinkedBlockingQueue<Runnable> m_queue = new LinkedBlockingQueue<Runnable>();
    private final Thread m_thread;
    private volatile boolean m_stopped;
    private boolean m_started;

    public TaskQueue(String name) {
        m_thread = new Thread(this::loop, name);
        m_thread.setDaemon(true);
    }

    public synchronized void startQueue() {
        if (!m_started) {
            m_started = true;
            m_thread.start();
        }
    }

    /** Tasks enqueued after stopQueue() are dropped; the first task starts the thread if needed. */
    public void enqueue(Runnable task) {
        if (!m_stopped) {
            m_queue.add(task);
            startQueue();
        }
    }

    public void post(Runnable task) {
        enqueue(task);
    }

    /** The tasks already queued still run; then the thread ends. */
    public void stopQueue() {
        m_stopped = true;
        m_queue.add(STOP);
    }

    /** Ends the thread now; queued tasks are dropped. */
    public void terminate() {
        m_stopped = true;
        m_queue.clear();
        m_thread.interrupt();
    }

    /** Whether the caller runs on this queue's thread. */
    public boolean isCurrentThread() {
        return Thread.currentThread() == m_thread;
    }

    protected void handleUncaughtException(Thread thread, Throwable throwable) {
        AppLog.err("Task failed in " + thread.getName(), throwable);
    }

    private void loop() {
        while (true) {
            Runnable task;
            try {
                task = m_queue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (task == STOP) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                handleUncaughtException(Thread.currentThread(), t);
            }
        }
    }
}
