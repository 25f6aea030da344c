/*
 * Polls the device's active network on a background thread to notice a drop while the account is
 * connected. start always stops any earlier thread first. stop interrupts it, and
 * isDisconnectDetected reads the flag of whichever thread is current, so after stop it returns
 * false. Polling ends at the first detected drop, on interrupt, or after 250 steps.
 */
package atws.shared.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import utils.DebugLogger;

import atws.shared.app.AccountInfo;

import com.connection.thread.BaseThread;

import java.util.concurrent.atomic.AtomicBoolean;

public class BgDisconnectChecker {

    private static final DebugLogger LOG = new DebugLogger("BgDisconnect: ");
    /**
     * Current poller, guarded by this object's lock; null when none is running.
     */
    private NetworkCheckThread checkThread;

    public void start(Context pContext) {
        synchronized (this) {
            stop();

            checkThread = new NetworkCheckThread(pContext);
            checkThread.start();
        }
    }

    public void stop() {
        // The first null check skips locking when nothing runs; it is repeated under the lock.
        // start already holds the lock when it calls this, which Java's reentrant monitors allow.
        if (checkThread != null) {
            synchronized (this) {
                if (checkThread != null) {
                    LOG.log("requested to stop BackgroundDisconnectChecker. interrupting IsNetworkConnectedThread...", true);
                    checkThread.interrupt();
                    checkThread = null;
                }
            }
        }
    }

    public boolean isDisconnectDetected() {
        synchronized (this) {
            NetworkCheckThread localThread = checkThread;
            return localThread != null ? localThread.isDisconnected() : false;
        }
    }

    private class NetworkCheckThread extends BaseThread {

        public NetworkCheckThread(Context pContext) {
            super("isNetworkConnected thread");
            m_context = pContext;
        }

        private final Context m_context;
        /**
         * Set once and never cleared, so a detected drop stays reported for this thread's
         * lifetime.
         */
        private AtomicBoolean m_disconnected = new AtomicBoolean();

        @Override
        public void doRun() {
            LOG.log("isNetworkConnected thread started", true);

            ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo;
            NetworkInfo.State networkState;
            int step = 0;
            // The step bound limits polling. Steps 0 to 10 sleep 200 ms and steps 11 to 249 sleep
            // 500 ms, about 121.7 seconds of sleep in all.
            while (isAlive() && isRunning() && !isInterrupted() && step < 250) {
                LOG.log("running isNetworkConnected thread: step " + step, true);
                boolean wasConnected = AccountInfo.isConnected();

                if ((networkInfo = cm.getActiveNetworkInfo()) != null) {
                    boolean isConnected = networkInfo.isConnected();
                    networkState = networkInfo.getState();
                    NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                    // Only a connected-to-disconnected change sets the flag. If there is no active
                    // network at all, the loop exits and sets it when the account was connected.
                    if (!isConnected && wasConnected) {
                        LOG.log(" networkInfo=" + networkInfo, true);
                        LOG.log("  isConnected=" + isConnected + "; networkState=" + networkState + "; detailedState=" + detailedState, true);
                        m_disconnected.set(true);
                        LOG.log("   DETECTED DISCONNECT IN BACKGROUND. stop check and exit thread", true);
                        break;
                    }
                } else {
                    LOG.log("  NO NETWORKS - all disconnected. stop check and exit", true);
                    if (wasConnected) {
                        m_disconnected.set(true);
                    }
                    break;
                }

                long timeout = step > 10 ? 500L : 200L;
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    LOG.log("isNetworkConnected thread interrupted", true);
                    break;
                }
                step++;
            }
            LOG.log("isNetworkConnected thread finished", true);
        }

        public boolean isDisconnected() {
            return m_disconnected.get();
        }

    }
}
