package com.connection.thread;

import utils.AppLog;

/**
 * A named thread that runs doRun() and can be stopped: isRunning() is true from the start until it is
 * interrupted or doRun() returns.
 */
public abstract class BaseThread extends Thread {
    private volatile boolean m_running;

    protected BaseThread(String name) {
        super(name);
        setDaemon(true);
    }

    protected abstract void doRun();

    @Override
    public synchronized void start() {
        m_running = true;
        super.start();
    }

    public boolean isRunning() {
        return m_running;
    }

    @Override
    public void interrupt() {
        m_running = false;
        super.interrupt();
    }

    @Override
    public final void run() {
        try {
            doRun();
        } catch (Throwable t) {
            AppLog.err("Thread " + getName() + " failed", t);
        } finally {
            m_running = false;
        }
    }
}
