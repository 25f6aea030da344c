/*
 * Implements HttpRequest on top of HttpURLConnection. register() installs a factory, so the
 * HttpRequest.open methods build instances of this class. The connection is created lazily by the
 * first getter that needs it, configured once with method, headers, flags and read timeout, and
 * reused by later getters. close disconnects it and clears the field, so a later getter opens a
 * new connection with the same settings. IOExceptions are thrown on unchecked through rethrow.
 */
package com.ib.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpConnectionImpl extends HttpRequest {

    /**
     * Must run before any HttpRequest.open call, since those dereference the static factory this
     * sets.
     */
    public static void register() {
        HttpRequest.setFactory(new HttpRequestFactory() {
            @Override
            public HttpRequest create(String url, String method, Hashtable<String, String> headers, boolean doOutput, boolean doInput, int timeoutMillis) {
                return new HttpConnectionImpl(url, method, headers, doOutput, doInput, timeoutMillis);
            }
        });
    }

    private final String url;
    private final String method;
    private final Hashtable<String, String> headers;
    private final boolean doOutput;
    private final boolean doInput;
    private final int timeoutMillis;

    private HttpURLConnection con;

    /**
     * Starts true so that the first isFirstRead call returns true.
     */
    private boolean firstRead;

    private HttpConnectionImpl(String url, String method, Hashtable<String, String> headers, boolean doOutput, boolean doInput, int timeoutMillis) {
        firstRead = true;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.doOutput = doOutput;
        this.doInput = doInput;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void close() {
        if (con != null) {
            con.disconnect();
            // Clearing the field makes the next accessor open a new connection instead of reusing
            // the disconnected one.
            con = null;
        }
    }

    @Override
    public InputStream getInputStream() {
        try {
            return openConnection().getInputStream();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            return openConnection().getOutputStream();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    @Override
    public int getResponseCode() {
        try {
            return openConnection().getResponseCode();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    @Override
    public long getLastModified()  {
        // No catch is needed because getLastModified declares no IOException, but openConnection
        // can still throw an IOException from the URL or the connection setup.
        return openConnection().getLastModified();
    }

    @Override
    public String getResponseMessage() {
        try {
            return openConnection().getResponseMessage();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    @Override
    public int getContentLength() {
        return openConnection().getContentLength();
    }

    @Override
    public boolean isFirstRead() {
        // Answers true once and false ever after. It is not tied to whether the input stream was
        // read.
        boolean result = firstRead;
        firstRead = false;
        return result;
    }

    private HttpURLConnection openConnection() {
        try {
            if (con == null) {
                con = (HttpURLConnection) new URL(url).openConnection();
                // With a null method the connection keeps HttpURLConnection's default of GET.
                if (method != null)
                    con.setRequestMethod(method);
                if (headers != null) {
                    for (Enumeration<String> e = headers.keys(); e.hasMoreElements(); ) {
                        String key = e.nextElement();
                        String value = headers.get(key);
                        con.setRequestProperty(key, value);
                    }
                }
                if (doInput)
                    con.setDoInput(true);
                if (doOutput)
                    con.setDoOutput(true);
                // Only the read timeout is set; the connect timeout keeps its default. The plain
                // open methods pass 0, which HttpURLConnection treats as no timeout.
                con.setReadTimeout(timeoutMillis);
            }
            return con;
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is erased at runtime, so the original checked exception
        // propagates unchanged. The RuntimeException return type only lets callers write "throw
        // rethrow(e)" so that the method compiles.
        throw (T) thrown;
    }
}
