/*
 * Makes one HTTP request described by a Callback on a new thread and posts the result back to the
 * main looper. execute sets up the connection from the callback's URL, method, timeout and
 * headers. It reads the reply body, from the error stream when the status is not 2xx or 3xx, and
 * turns an IOException into its text. cancel sets a flag and disconnects the open connection; the
 * flag is read only when the main-thread report runs, so any cancel that comes before that report
 * wins.
 */
package webapp;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import utils.AppLog;

/**
 * Runs one HTTP request a web app asked for, off the UI thread, and reports the answer on the main
 * thread. cancel() stops it; a cancelled task reports only onCancelled().
 */
public class HttpRequestTask {

    /** The request to make and where its answer goes. */
    public interface Callback {
        String getUrl();

        String getMethod();

        String getUserAgent();

        String getRequestId();

        String getReferer();

        int getTimeout();

        void onResponse(int responseCode, String message, String requestId);

        void onError(int responseCode, String message, String requestId);

        void onCancelled();
    }

    private final Handler m_main = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel from any thread and read on the main thread when the result is delivered.
     */
    private volatile boolean m_cancelled;
    /**
     * Set by the worker thread so that cancel, called from another thread, can disconnect a
     * request that is still running.
     */
    private volatile HttpURLConnection m_connection;
    private Thread m_thread;

    public boolean isCancelled() {
        return m_cancelled;
    }

    /**
     * A second call returns false. Disconnecting makes a blocked connect or read fail with an
     * IOException, which ends the worker early; the interrupt applies only if mayInterrupt is true
     * and execute has already created the thread.
     */
    public boolean cancel(boolean mayInterrupt) {
        if (m_cancelled) {
            return false;
        }
        m_cancelled = true;
        HttpURLConnection connection = m_connection;
        if (connection != null) {
            connection.disconnect();
        }
        if (mayInterrupt && m_thread != null) {
            m_thread.interrupt();
        }
        return true;
    }

    public void execute(final Callback callback) {
        m_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the request fails before a status line arrives, so onError then
                // gets -1 together with the exception text.
                int code = -1;
                String body;
                boolean ok;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(callback.getUrl()).openConnection();
                    m_connection = connection;
                    // A null method means GET; other methods are upper-cased, so "post" is sent as
                    // POST.
                    connection.setRequestMethod(callback.getMethod() == null ? "GET" : callback.getMethod().toUpperCase());
                    // The same timeout limits both connecting and each read, in milliseconds; 0
                    // means no limit.
                    connection.setConnectTimeout(callback.getTimeout());
                    connection.setReadTimeout(callback.getTimeout());
                    if (callback.getUserAgent() != null) {
                        connection.setRequestProperty("User-Agent", callback.getUserAgent());
                    }
                    if (callback.getReferer() != null) {
                        connection.setRequestProperty("Referer", callback.getReferer());
                    }
                    code = connection.getResponseCode();
                    // For example, 302 goes to onResponse with its body, and 404 reads the error
                    // stream and goes to onError.
                    ok = code >= 200 && code < 400;
                    InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                    // getErrorStream can be null when the reply has no body, and the body is then
                    // empty text.
                    body = in == null ? "" : read(in);
                } catch (IOException e) {
                    ok = false;
                    body = e.toString();
                } finally {
                    // The connection is released on every path, including after cancel has already
                    // disconnected it.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final int fCode = code;
                final String fBody = body;
                final boolean fOk = ok;
                m_main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Even a request that completed reports only onCancelled if cancel ran
                        // before this runnable.
                        if (m_cancelled) {
                            callback.onCancelled();
                        } else if (fOk) {
                            callback.onResponse(fCode, fBody, callback.getRequestId());
                        } else {
                            callback.onError(fCode, fBody, callback.getRequestId());
                        }
                    }
                });
            }
        }, "HttpRequestTask");
        // Logged on the caller's thread before the worker starts, with the method as the callback
        // gives it (null prints as "null").
        AppLog.log("HttpRequestTask: " + callback.getMethod() + " " + callback.getUrl(), true);
        m_thread.start();
    }

    /**
     * Reads the stream in 4 KB chunks, closes it even when a read fails, and decodes the bytes as
     * UTF-8 whatever charset the reply declares.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
