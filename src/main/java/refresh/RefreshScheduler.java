package refresh;

import android.os.Handler;
import android.os.Looper;

import atws.shared.app.AppHolder;

/**
 * Refreshes the session's data (AppHolder.refresh()) every minute while it runs.
 */
public class RefreshScheduler {
    public static final long PERIOD_MS = 60000L;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Runnable m_tick = new Runnable() {
        @Override public void run() {
            AppHolder holder = AppHolder.instance();
            if (holder != null) {
                holder.refresh();
            }
            m_handler.postDelayed(this, PERIOD_MS);
        }
    };

    /** Starts the refreshes anew: the first one comes a period from now. */
    public void restart() {
        stop();
        m_handler.postDelayed(m_tick, PERIOD_MS);
    }

    public void stop() {
        m_handler.removeCallbacks(m_tick);
    }
}
