/*
 * Runs a background thread that keeps sending ping requests through Control and shows round-trip
 * statistics and a status line on the debug activity's Ping fragment. startPinging resets the
 * statistics, bumps a generation counter and starts the thread the first time; stopPinging only
 * clears the active flag, so the loop keeps sleeping and reports "Inactive". Each reply folds its
 * elapsed time into a new immutable PingStats snapshot, and replies sent before the latest start
 * are dropped. When the debug activity becomes visible, the last stats and status are shown again,
 * and stopThread interrupts the thread, which ends its loop.
 */
package atws.activity.menu;

import android.app.Activity;

import utils.AppLog;

import atws.activity.debug.DebugActivity;
import atws.activity.debug.DebugPingFragment;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;

import java.util.concurrent.atomic.AtomicBoolean;

import app.net.RequestOptions;

import app.control.Control;

import messages.FeatureUpdateMessage;

import callback.ResponseCallback;

public class DebugPingController extends BaseSubscription<Activity> {

    /**
     * One thread per controller, used by startPinging, stopPinging, reportStats and stopThread.
     */
    private PingThread thread = new PingThread();

    /**
     * Immutable snapshot of ping results: fields are set only by the constructors, and the public
     * one gives an all-zero start with no samples.
     */
    public static class PingStats {

        private int count;
        private long elapsedMillis;
        private double average;
        private long maxMillis;
        private long minMillis;

        public int getCount() {
            return count;
        }

        public long getElapsedMillis() {
            return elapsedMillis;
        }

        public double getAverage() {
            return average;
        }

        public long getMinMillis() {
            return minMillis;
        }

        public long getMaxMillis() {
            return maxMillis;
        }

        public PingStats() {
        }

        private PingStats(int count, long elapsedMillis, double average, long maxMillis, long minMillis) {
            this.count = count;
            this.elapsedMillis = elapsedMillis;
            this.average = average;
            this.maxMillis = maxMillis;
            this.minMillis = minMillis;
        }

        /**
         * Derives the next snapshot from this one and the latest round trip; elapsedMillis keeps
         * only that last sample. Example: count 2, average 100 and a 130 ms reply give count 3 and
         * average (2*100+130)/3 = 110.0.
         */
        private PingStats nextStats(long msSent) {
            long now = System.currentTimeMillis();
            long processing = now - msSent;

            int count = this.count + 1;
            // Rounds to three decimals, so 1000/3 becomes 333.333.
            double avg = Math.round((this.count * this.average + processing) / count * 1000.0) / 1000.0;

            long min = this.minMillis;
            // Zero counts as no sample yet, so the first reply (say 120 ms) sets both min and max
            // to 120.
            if (processing < min || min == 0) {
                min = processing;
            }
            long max = this.maxMillis;
            if (processing > max || max == 0) {
                max = processing;
            }
            AppLog.debug("Processing:" + processing + " avg:" + avg + " msgr:" + count);
            return new PingStats(count, processing, avg, max, min);
        }
    }

    @Override
    protected void onActivityVisible(Activity activity) {
        onDebugActivityVisible((DebugActivity) activity);
    }

    @Override
    protected void onActivityHidden(Activity activity) {
        onDebugActivityHidden((DebugActivity) activity);
    }

    /**
     * Registers itself in SubscriptionKeys as soon as it is built.
     */
    public DebugPingController() {
        super(SubscriptionKeys.DEBUG_PING);
        SubscriptionKeys.setDebugPingController(this);
    }

    /**
     * The interval is both the pause between pings and the pause between idle checks.
     */
    public void startPinging(long millis) {
        thread.begin(millis);
    }

    public void stopPinging() {
        thread.halt();
    }

    private void showStatus(String status) {
        // With no activity or no shown Ping tab the update is dropped; reportStats later resends the last
        // stats and status.
        final DebugActivity activity = (DebugActivity) getActivity();
        if (activity != null) {
            ((DebugActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugPingFragment fragment = activity.debugPingFragment();
                    if (fragment != null) {
                        fragment.status(status);
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI thread; the fragment is null when the Ping tab isn't shown, and the update
     * is then dropped.
     */
    private void showStats(final PingStats stats) {
        final DebugActivity activity = (DebugActivity) getActivity();
        if (activity != null) {
            ((DebugActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugPingFragment fragment = activity.debugPingFragment();
                    if (fragment != null) {
                        fragment.statsUpdated(stats);
                    }
                }
            });
        }
    }

    protected void onDebugActivityHidden(DebugActivity debugActivity) {
    }

    /**
     * Resends the last stats and status so a reopened screen doesn't wait for the next reply.
     */
    protected void onDebugActivityVisible(DebugActivity debugActivity) {
        thread.reportStats();
    }

    private class PingThread extends Thread {

        private long intervalMillis;
        private volatile PingStats stats;
        /**
         * Incremented under the thread's lock by each begin; a reply carrying an older value is
         * ignored, so a restart discards pings still in flight.
         */
        private int generation;
        private AtomicBoolean active = new AtomicBoolean(false);
        private String status;

        PingThread() {
            super("Debug Ping thread");
        }

        /**
         * Status, fresh stats and the new generation are set before the flag turns on, so the
         * first ping of this run already uses the new generation.
         */
        void begin(long intervalMillis) {
            setStatus("Starting");
            synchronized (this) {
                this.stats = new PingStats();
                generation++;
            }
            this.intervalMillis = intervalMillis;
            active.getAndSet(true);
            // A Thread can be started only once; later calls just switch the active flag back on.
            if (!this.isAlive() && !this.isInterrupted()) {
                start();
            }
        }

        void halt() {
            setStatus("Stopping");
            active.getAndSet(false);
        }

        @Override
        public void run() {
            // halt only pauses pinging; an interrupt (stopThread, when the controller is released)
            // ends the loop.
            while (true) {
                if (active.get()) {
                    // An interval of 2500 ms shows as "2.5 seconds".
                    setStatus("Ping with " + intervalMillis / 1000.0 + " seconds interval");
                    // Taken before sending, so the measured time covers the full round trip.
                    final long msSent = System.currentTimeMillis();
                    final int sentGeneration;
                    synchronized (this) {
                        sentGeneration = generation;
                    }
                    RequestOptions requestOptions = RequestOptions.create();
                    Control.getInstance().sendPing(requestOptions, new ResponseCallback() {
                        @Override
                        public void onResponse(FeatureUpdateMessage message) {
                            // Replies can arrive on another thread; each replaces stats with a new
                            // immutable snapshot under the thread's lock.
                            final PingStats next;
                            synchronized (PingThread.this) {
                                // Reply belongs to a run that a later begin replaced.
                                if (sentGeneration != generation) {
                                    return;
                                }
                                next = stats.nextStats(msSent);
                                stats = next;
                            }
                            // Shown outside the lock, so posting to the UI never holds it.
                            showStats(next);
                        }
                    });
                } else {
                    setStatus("Inactive");
                }
                try {
                    // Sleeps in both states, so an inactive thread re-sends "Inactive" once per
                    // interval.
                    sleep(intervalMillis);
                } catch (InterruptedException e) {
                    setStatus("Interrupted");
                    return;
                }
            }
        }

        private void setStatus(String status) {
            this.status = status;
            showStatus(this.status);
        }

        /**
         * Shows nothing before the first begin, while stats is still null.
         */
        private void reportStats() {
            if (stats != null) {
                showStats(stats);
                showStatus(status);
            }
        }
    }

    @Override
    protected void onInit() {
    }

    /**
     * Interrupting wakes the sleep in run, which sets "Interrupted" and returns.
     */
    @Override
    protected void stopThread() {
        this.thread.interrupt();
    }
}
