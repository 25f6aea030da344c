package com.connection.auth2;

/**
 * Outgoing auth message under construction: the handler's host creates it, the auth start fills
 * it with the credentials.
 */
public class HttpTransport {
    private byte[] body;
    private int authType;

    public void setBody(int authType, byte[] body) {
        this.authType = authType;
        this.body = body;
    }

    public byte[] body() {
        return body;
    }

    public int authType() {
        return authType;
    }
}
