/*
 * Holds one farm authentication session's transport, server URL, token and auth query parameters,
 * plus the callback that message processing reports to. The version, mode, flags, auth type and
 * token set here are what XyzMessage sends back when the farm repeats its auth query; unset ones
 * go out as 0 and an empty token value. setConnected marks a verified session, while close()
 * clears connected and sets closed, and no method here clears closed again.
 */
package com.connection.auth2;

import com.connection.connect.Transport;

/**
 * State of one farm authentication session: the auth query parameters the handler applies and the
 * callback that receives the farm's messages.
 */
public class Session {
    /** Receives the results of processing farm messages. */
    public interface Callback {
        /**
         * Gets null after an auth result, or the message itself when it carries a reply payload to
         * send.
         */
        void onMessage(XyzMessage smsg);
        void onVerified();
        void onRetry();
        void onTouch(AuthProcessor processor);
        void onUpdate(AuthProcessor processor, PortfolioData.Update update);
        void onUrl(UrlFactory url);
        void onCertificate(CertificateChecker cert);
        void onClosed();
        void onError(String cause);
        void onProtocolError(ProtocolError error);
        void onLog(String msg);
    }

    /** A farm message that breaks the protocol. */
    public static class ProtocolError {
        private final int classId;
        private final String message;

        public ProtocolError(int classId, String message) {
            this.classId = classId;
            this.message = message;
        }

        public int classId() {
            return classId;
        }

        public String message() {
            return message;
        }

        @Override
        public String toString() {
            return "ProtocolError[" + classId + "]: " + message;
        }
    }

    private final Transport transport;
    private final String serverUrl;
    private Callback callback;
    /**
     * When null, or its message is null, the repeated auth query carries an empty token value.
     */
    private SessionToken token;
    private int version;
    private int mode;
    private int flags;
    private int authType;
    private boolean connected;
    private boolean closed;

    public Session(Transport transport, String serverUrl) {
        this.transport = transport;
        this.serverUrl = serverUrl;
    }

    public Transport transport() {
        return transport;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Callback callback() {
        return callback;
    }

    public void setToken(SessionToken token) {
        this.token = token;
    }

    public SessionToken token() {
        return token;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public int version() {
        return version;
    }

    public int mode() {
        return mode;
    }

    public int flags() {
        return flags;
    }

    public int authType() {
        return authType;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Package-private so only auth2 code, such as auth result processing, can mark the session
     * verified.
     */
    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Called when an auth result is not ok; afterwards isClosed() stays true.
     */
    void close() {
        connected = false;
        closed = true;
    }
}
