package com.connection.diagnostics;

/**
 * Measures the time spent between start() and stop() calls, summed over its runs; when disabled it
 * measures nothing.
 */
public class PerformanceTimer {
    private boolean m_enabled = true;
    private long m_started = -1;
    private long m_total;
    private int m_runs;

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public void start() {
        if (m_enabled) {
            m_started = System.nanoTime();
        }
    }

    public void stop() {
        if (m_enabled && m_started >= 0) {
            m_total += System.nanoTime() - m_started;
            m_runs++;
            m_started = -1;
        }
    }

    /** The time measured so far, the running part included. */
    public long elapsedNanos() {
        return m_total + (m_started >= 0 ? System.nanoTime() - m_started : 0);
    }

    public void reset() {
        m_total = 0;
        m_runs = 0;
        m_started = -1;
    }

    public String summary() {
        long ms = elapsedNanos() / 1000000L;
        return ms + " ms in " + m_runs + " run(s)" + (m_runs > 0 ? ", " + (ms / m_runs) + " ms each" : "");
    }
}
