package util;

/**
 * Counts taps; when the given number of taps come with no pause longer than the window between them, the
 * action runs and the count starts again.
 */
public class TapCounter {
    private final int m_taps;
    private final Runnable m_action;
    private final long m_windowMs;
    private int m_count;
    private long m_lastTap;

    public TapCounter(int taps, Runnable action, long windowMs) {
        m_taps = taps;
        m_action = action;
        m_windowMs = windowMs;
    }

    public void tap() {
        long now = System.currentTimeMillis();
        m_count = now - m_lastTap <= m_windowMs ? m_count + 1 : 1;
        m_lastTap = now;
        if (m_count >= m_taps) {
            m_count = 0;
            m_action.run();
        }
    }

    public int getCount() {
        return m_count;
    }
}
