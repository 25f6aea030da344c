package com.connection.thread;

import utils.AppLog;

/**
 * A named thread whose work (the runnable given, or runGuarded() of a subclass) cannot fail the app: an
 * exception is logged.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable target, String name) {
        super(target, name);
    }

    public NamedThread(String name) {
        super(name);
    }

    /** The work; by default the runnable given. */
    public void runGuarded() {
        super.run();
    }

    @Override
    public final void run() {
        try {
            runGuarded();
        } catch (Throwable t) {
            AppLog.err("Thread " + getName() + " failed", t);
        }
    }
}
