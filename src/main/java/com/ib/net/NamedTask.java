package com.ib.net;

/**
 * A named task (see NamedRunnable).
 */
public abstract class NamedTask extends NamedRunnable {

    protected NamedTask(String name) {
        super(name);
    }
}
