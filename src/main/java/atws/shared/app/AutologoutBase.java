package atws.shared.app;

import android.os.SystemClock;

/**
 * The timing part of auto logout: one pending action on the main thread, and the time since the app went to the
 * background.
 */
public abstract class AutologoutBase {

    private Runnable m_pending;
    private long m_backgroundSince = -1;
    private volatile boolean m_timedOut;

    /** The app went to the background now. */
    public void onBackground() {
        m_backgroundSince = SystemClock.elapsedRealtime();
        m_timedOut = false;
    }

    /** Milliseconds the app has been in the background (0 when it is not). */
    protected long getElapsedMillis() {
        return m_backgroundSince < 0 ? 0 : SystemClock.elapsedRealtime() - m_backgroundSince;
    }

    /** An action is scheduled and has not run yet. */
    protected synchronized boolean isScheduled() {
        return m_pending != null;
    }

    /** Schedules the action after the delay, in place of any action scheduled before. */
    protected synchronized void scheduleAction(long delayMillis, final Runnable action) {
        cancelPending();
        m_pending = new Runnable() {
            @Override public void run() {
                synchronized (AutologoutBase.this) {
                    if (m_pending != this) {
                        return;
                    }
                    m_pending = null;
                }
                action.run();
            }
        };
        AccountInfo.postDelayed(m_pending, Math.max(0, delayMillis));
    }

    protected synchronized void cancelPending() {
        m_pending = null;
    }

    /** The background timeout was reached. */
    protected void onTimeout() {
        m_timedOut = true;
    }

    /** The app is back in the foreground: the pending action is dropped. */
    public void onStopped() {
        cancelPending();
        m_backgroundSince = -1;
    }
}
