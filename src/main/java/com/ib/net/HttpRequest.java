/*
 * Abstract HTTP request whose concrete class comes from a static factory. The open methods fix the
 * I/O flags: open and openWithTimeout request input only, and openForOutput requests output with
 * input off and no timeout.
 */
package com.ib.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class HttpRequest implements AutoCloseable {

    /**
     * Null until an implementation registers itself, so the open methods throw
     * NullPointerException before that.
     */
    private static HttpRequestFactory factory;

    protected static void setFactory(HttpRequestFactory factory) {
        HttpRequest.factory = factory;
    }

    public interface HttpRequestFactory {
        HttpRequest create(String url, String requestMethod, Hashtable<String, String> headers, boolean setDoOutput,
                           boolean setDoInput, int timeoutMillis);
    }


    public static HttpRequest open(String url, String method, Hashtable<String, String> headers)  {
        // A timeout of 0 means no read timeout.
        return factory.create(url, method, headers, false, true, 0);
    }

    public static HttpRequest openWithTimeout(String url, String method, Hashtable<String, String> headers, int timeoutMillis)  {
        return factory.create(url, method, headers, false, true, timeoutMillis);
    }

    public static HttpRequest openForOutput(String url, String method, Hashtable<String, String> headers) {
        return factory.create(url, method, headers, true, false, 0);
    }


    public abstract void close() ;

    public abstract InputStream getInputStream() ;

    public abstract OutputStream getOutputStream() ;

    public abstract int getResponseCode() ;

    public abstract long getLastModified() ;

    public abstract String getResponseMessage() ;

    public abstract int getContentLength() ;

    // true only on the first call
    public abstract boolean isFirstRead();


}
