/*
 * Keeps a heartbeat going and drops the connection when no reply arrives in time. doRun sleeps,
 * measures the time since Control's login start time, and once pingIntervalMs has passed it starts
 * a pong timer and then sends a ping. A ping response cancels the timer. If the timer expires
 * instead, it interrupts this thread and asks Control to send a ping timeout. timerLock guards
 * pongTimer, which is shared by the loop, the timer callback, the response callback and
 * sendPingIfIdle.
 */
package app.net;

import utils.AppLog;
import utils.CryptoUtils;
import util.Timer2;

import app.control.Control;

public class PingThread extends com.connection.thread.BaseThread {

    private Timer2 pongTimer;
    private final Object timerLock = new Object();
    private final long pingIntervalMs;
    private final long pongTimeoutMs;

    public PingThread(long pingIntervalMs, long pongTimeoutMs, String name) {
        super(name);
        this.pingIntervalMs = pingIntervalMs;
        this.pongTimeoutMs = pongTimeoutMs;
    }

    public void destroy() {
        AppLog.info("destroying PingThread");
        if (isAlive()) {
            interrupt();
        } else
            AppLog.info(" pingThread is not alive");
        cancelPongTimer();
    }

    @Override
    public void doRun() {
        if (AppLog.isVerbose()) AppLog.verbose("PingThread Started");
        long sleepAmount = pingIntervalMs;
        long delta;
        // The loop ends when a sleep is interrupted or the thread stops running. Example: with an
        // interval of 30000 and a delta of 12000, the next sleep is 18000 ms.
        while (isAlive() && isRunning() && sleepFor(sleepAmount)) {
            delta = System.currentTimeMillis() - Control.getInstance().getLoginStartTime();
            if (delta >= pingIntervalMs) {
                AppLog.info(CryptoUtils.concat("PingThread  last message was received ", Long.toString(delta), "ms ago, - sending ping"));
                // The timer is started before the ping, so a fast response already finds a timer
                // to cancel.
                startPongTimer(pongTimeoutMs);
                sendHeartbeat();
                sleepAmount = pingIntervalMs;
            } else
                sleepAmount = pingIntervalMs - delta;
        }
        if (AppLog.isVerbose()) AppLog.verbose("PingThread Terminated");
    }

    /**
     * The timer is swapped out under the lock and interrupted outside it. Only a timer that is
     * still alive is interrupted.
     */
    private void cancelPongTimer() {
        Timer2 t;
        synchronized (timerLock) {
            if (pongTimer != null && pongTimer.isAlive()) {
                t = pongTimer;
                pongTimer = null;
            } else
                t = null;
        }
        if (t != null) {
            try {
                t.interrupt();
                AppLog.info(" interrupted pongTimer");
            } catch (Throwable e) {
                AppLog.error("Error:", e);
            }
        }
    }

    private void startPongTimer(long pongTimeoutMs) {
        cancelPongTimer();
        synchronized (timerLock) {
            pongTimer = Timer2.schedule("pong waiter", pongTimeoutMs, () -> PingThread.this.onPongTimeout(pongTimeoutMs));
        }
    }

    /**
     * Clearing the field lets sendPingIfIdle ping again. The interrupt makes sleepFor return
     * false, which ends the doRun loop.
     */
    private void onPongTimeout(long pongTimeoutMs) {
        if (isAlive()) {
            synchronized (timerLock) {
                pongTimer = null;
            }
            AppLog.warning(CryptoUtils.concat("no ping response received from server in ", Long.toString(pongTimeoutMs), " ms. Dropping connection..."));
            interrupt();
            Control.getInstance().sendPingTimeout();
        } else
            AppLog.info("pongTimer is not alive");
    }

    /**
     * Pings only when no live pong timer exists, so calls made while a reply is awaited do not
     * stack pings or restart the timeout.
     */
    public void sendPingIfIdle() {
        Timer2 t = null;
        boolean needPing = false;
        synchronized (timerLock) {
            t = pongTimer;
        }
        needPing = t == null || !t.isAlive();
        if (needPing) {
            startPongTimer(pongTimeoutMs);
            sendHeartbeat();
        }
    }

    private void sendHeartbeat() {
        RequestOptions chain = RequestOptions.create();
        Control.getInstance().sendPing(chain, new callback.ResponseCallback() {
            @Override
            public void onResponse(messages.FeatureUpdateMessage listitem) {
                AppLog.info("heartbeat response: " + listitem);
                cancelPongTimer();
            }
        });

    }

    /**
     * Returns true after a full sleep. On interruption it sets the interrupt flag again and
     * returns false, which stops doRun.
     */
    public boolean sleepFor(long sleepTimeout) {
        boolean sleepSucceed = false;
        try {
            sleep(sleepTimeout);
            sleepSucceed = true;
        } catch (InterruptedException e) {
            if (AppLog.isVerbose()) AppLog.verbose("PingThread Interrupted");
            interrupt();
        }
        return sleepSucceed;
    }
}
