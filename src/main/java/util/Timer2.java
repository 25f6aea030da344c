/*
 * Runs an action once, after a delay, on a daemon thread of its own. schedule builds and starts
 * the thread, and run sleeps for the delay and then calls the action unless the cancel flag is
 * set. cancel and interrupt both set that flag before interrupting, so a sleeping timer returns at
 * once without running the action.
 */
package util;

import utils.AppLog;

/**
 * A one-shot timer on its own thread: runs the action after the delay unless cancelled (interrupted) first.
 */
public class Timer2 extends Thread {
    private final long m_delayMs;
    private final Runnable m_action;
    private volatile boolean m_cancelled;

    private Timer2(String name, long delayMs, Runnable action) {
        super(name);
        setDaemon(true);
        m_delayMs = delayMs;
        m_action = action;
    }

    public static Timer2 schedule(String name, long delayMs, Runnable action) {
        Timer2 t = new Timer2(name, delayMs, action);
        t.start();
        return t;
    }

    public void cancel() {
        m_cancelled = true;
        interrupt();
    }

    @Override
    public void interrupt() {
        m_cancelled = true;
        super.interrupt();
    }

    public boolean isCancelled() {
        return m_cancelled;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(m_delayMs);
        } catch (InterruptedException e) {
            return;
        }
        // The flag is checked again after the sleep: a cancel that arrives just as the sleep ends
        // does not interrupt it. Anything the action throws is logged, and the thread then ends
        // quietly.
        if (!m_cancelled) {
            try {
                m_action.run();
            } catch (Throwable t) {
                AppLog.err("Timer " + getName() + " failed", t);
            }
        }
    }
}
