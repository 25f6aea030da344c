/*
 * Runs one background query per checkSsl call: it connects to the given host, sends a fixed
 * phrase, reads until the server closes the stream, and parses the reply as newline-separated text
 * for a ResultListener. A shared lock guards currentThread, so only the newest check is tracked.
 * Starting a new check cancels a running one and calls that listener's onDisconnect. Each worker
 * races a 10-second timer against its read. The settled flag, taken under the same lock, lets only
 * one of the two finish the check.
 */
package app.net;

import utils.AppLog;
import util.Timer2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class MiscUrlsChecker {

    private static final String PHRASE = "MMMM";
    /**
     * Eagerly created singleton, reached through getInstance.
     */
    private static MiscUrlsChecker instance = new MiscUrlsChecker();
    /**
     * Guards currentThread and every worker's settled flag.
     */
    private final Object lock = new Object();
    /**
     * Worker of the newest check. It is null when no check is tracked or after that worker
     * stopped.
     */
    private SslCheckThread currentThread = null;

    public static interface ResultListener {
        public void onResult(Map miscUrlsArray);

        public void onDisconnect();
    }

    private MiscUrlsChecker() {
    }

    public static MiscUrlsChecker getInstance() {
        return instance;
    }

    /**
     * Builds a copy of the params with both flags false and port 4001 mapped to 4000; any other
     * port is kept. It then replaces the tracked worker and starts the new one.
     */
    public void checkSsl(com.connection.connect.ConnectionParams connectionParams, ResultListener resultListener) {
        AppLog.debug("checkConmanSslStatus() connectionParams=" + connectionParams);

        int port = connectionParams.getPort();
        if (port == 4001)
            port = 4000;

        com.connection.connect.ConnectionParams nonSSLParams = new com.connection.connect.ConnectionParams("", connectionParams.getHost(), port, false, false);
        AppLog.debug(" nonSSLParams=" + nonSSLParams);

        SslCheckThread newThread = null;
        synchronized (lock) {
            // The previous worker is stopped before it is replaced, so at most one check is
            // tracked. Its listener gets onDisconnect only if that worker was still running.
            stopThread(currentThread, true);
            currentThread = newThread = new SslCheckThread(nonSSLParams, resultListener);
        }

        logMessage("Connect and request MiscUrls support");
        // The worker is started outside the lock, so its own stopThread calls can take the lock
        // without waiting on this caller.
        newThread.start();
    }

    /**
     * Cancels only a running worker, and notifies only if asked. currentThread is cleared only
     * when it still points at this worker, so a late stop of an old worker leaves a newer one
     * tracked.
     */
    private void stopThread(SslCheckThread sslCheckThread, boolean notifyAboutClose) {
        if (sslCheckThread != null) {
            if (sslCheckThread.isRunning()) {
                sslCheckThread.cancel();
                if (notifyAboutClose && sslCheckThread.getListener() != null) {
                    sslCheckThread.getListener().onDisconnect();
                }
            }
        }
        synchronized (lock) {
            if (currentThread == sslCheckThread) {
                currentThread = null;
            }
        }
    }

    /**
     * The reply is parsed with newline as the separator and the default format. After the listener
     * gets the map, the worker is stopped without onDisconnect, because the result was already
     * delivered.
     */
    private void handleResponse(String response, SslCheckThread thread) {
        data.TextMap miscUrlsArray = new data.TextMap() {
            @Override
            protected String separator() {
                return "\n";
            }

            @Override
            protected Format format() {
                return data.TextMap.DEFAULT_FORMAT;
            }
        };

        miscUrlsArray.parse(response);
        ResultListener listener = thread.getListener();
        if (listener != null) {
            listener.onResult(miscUrlsArray);
        }
        stopThread(thread, false);
    }

    private static void logMessage(String msg) {
        AppLog.log("MiscUrls: " + msg, true);
    }

    private static void logError(String msg, Throwable e) {
        AppLog.error(msg, e);
    }

    private class SslCheckThread extends com.connection.thread.BaseThread {
        private final com.connection.connect.ConnectionParams p;
        private final ResultListener listener;
        private Timer2 t = null;
        private boolean settled = false;

        ResultListener getListener() {
            return listener;
        }

        SslCheckThread(com.connection.connect.ConnectionParams p, ResultListener listener) {
            super("MiscUrlsConnectionThread");
            this.p = p;
            this.listener = listener;
        }

        /**
         * Interrupts the thread and drops the timeout timer. A failure is logged and not rethrown,
         * so stopThread still clears currentThread.
         */
        public void cancel() {
            try {
                interrupt();
                cancelTimer();
            } catch (Exception e) {
                logError("Failed to interrupt!", e);
            }
        }

        @Override
        public void doRun() {
            if (!isRunning()) return;
            // If the read has not settled within 10000 ms, the timer claims settled and stops this
            // worker with onDisconnect. A worker that is already settled or stopped is left alone.
            t = Timer2.schedule("ConmanSslChecker disconnect", 10000, new Runnable() {
                public void run() {
                    synchronized (lock) {
                        if (settled || !isRunning()) return;
                        settled = true;
                    }
                    logMessage("Disconnecting by timeout!");
                    stopThread(SslCheckThread.this, true);
                }
            });
            byte[] result = new byte[1024];
            InputStream is = null;
            OutputStream os = null;
            SocketConnectionBase socket = null;
            try {
                if (!isRunning()) {
                    return;
                }
                socket = SocketConnectionBase.create(p);
                logMessage("Connecting to " + p);
                socket.connect();
                if (!isRunning()) return;

                byte[] wellknownStringData = PHRASE.getBytes();
                os = socket.getOutputStream();
                os.write(wellknownStringData, 0, wellknownStringData.length);
                os.flush();
                if (!isRunning()) return;

                com.connection.connect.ReadBuffer readBuffer = new com.connection.connect.ReadBuffer(new byte[1024], 0);

                is = socket.getInputStream();
                int i;
                // Reads chunks of up to 1024 bytes until read returns -1 at end of stream.
                // isRunning is checked before each chunk, so a cancel ends the loop at the next
                // chunk boundary.
                do {
                    if (!isRunning()) {
                        return;
                    }
                    i = is.read(result, 0, result.length);
                    if (i > -1) {
                        readBuffer.append(result, i);
                    }
                } while (i > -1);
                if (!isRunning()) {
                    return;
                }
                // Claims the result. If the timeout already claimed it, the worker returns without
                // reporting anything.
                synchronized (lock) {
                    if (settled) return;
                    settled = true;
                }
                cancelTimer();
                if (!isRunning()) return;

                int bytesReaded = readBuffer.length();
                logMessage("readed " + bytesReaded + " bytes");

                // The bytes are decoded with the platform default charset.
                String responseString = new String(readBuffer.data(), 0, bytesReaded);
                logMessage("readed " + responseString);

                handleResponse(responseString, this);
            } catch (Exception e) {
                logError("Exception during Misc Urls check: " + e, e);
                // On any exception, a running worker reports an empty TextMap instead of calling
                // onDisconnect.
                if (isRunning() && listener != null)
                    listener.onResult(new data.TextMap());

                stopThread(this, false);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        logError("inputStreamCloseFailed", e);
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        logError("outputStreamCloseFailed", e);
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        logError("SocketCloseFailed", e);
                    }
                }
            }
        }

        /**
         * Reads the field and clears it before cancelling, so a second call finds null and does
         * nothing.
         */
        protected void cancelTimer() {
            Timer2 timer = t;
            t = null;
            if (timer != null) {
                timer.cancel();
            }
        }
    }
}
