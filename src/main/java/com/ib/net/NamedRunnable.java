package com.ib.net;

/**
 * A task with a name (for the log and thread names).
 */
public abstract class NamedRunnable implements Runnable {
    private final String m_name;

    protected NamedRunnable(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
