package com.connection.connect;

import app.net.SocketConnectionBase;

import com.connection.auth2.AuthSession;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.MessageParser;

import utils.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One socket connection of the message channel. start() opens the socket on a thread of its own,
 * runs the handshake (the login) if one is set, then reads frames until the socket ends and hands
 * each message to the listeners. Frames are written by send().
 */
public class Connection {

    /**
     * Thrown while opening when the connection must end quietly (e.g. the user has dealt with a
     * certificate problem and a new connection will follow).
     */
    public static class FinishConnectionException extends IOException {
        public FinishConnectionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Runs on the connection's thread right after the socket opens, before any message; false
     * ends the connection.
     */
    public interface Handshake {
        boolean run(Connection connection, DataInputStream in, DataOutputStream out) throws IOException;
    }

    private final ConnectionParams m_params;
    private final String m_reason;
    private final int m_attempt;
    private final List<MessageListener> m_listeners = new CopyOnWriteArrayList<MessageListener>();
    private final AtomicLong m_received = new AtomicLong();
    private volatile Handshake m_handshake;
    private volatile AuthSession m_authSession;
    private volatile SocketConnectionBase m_socket;
    private volatile DataOutputStream m_out;
    private volatile boolean m_connected;
    private volatile boolean m_loggedIn;
    private volatile boolean m_closed;
    private Thread m_thread;

    public Connection(ConnectionParams params, String reason, int attempt) {
        m_params = params;
        m_reason = reason;
        m_attempt = attempt;
    }

    /**
     * A connection not opened yet; null params mean the settings of the primary connection.
     */
    public static Connection create(ConnectionParams params, String reason, int attempt) {
        return new Connection(params != null ? params : ConnectionParams.of(ConnectionType.PRIMARY, true), reason, attempt);
    }

    public ConnectionParams getParams() {
        return m_params;
    }

    public String getReason() {
        return m_reason;
    }

    public int getAttempt() {
        return m_attempt;
    }

    public void setHandshake(Handshake handshake) {
        m_handshake = handshake;
    }

    public AuthSession authSession() {
        return m_authSession;
    }

    public void setAuthSession(AuthSession session) {
        m_authSession = session;
    }

    /** The handshake's login was accepted: requests may go out now (their answers are read once it ends). */
    public void setLoggedIn() {
        m_loggedIn = true;
    }

    public void addListener(MessageListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(MessageListener listener) {
        m_listeners.remove(listener);
    }

    public boolean isConnected() {
        return m_connected && !m_closed;
    }

    /**
     * The socket of this connection, or null before it opened.
     */
    public SocketConnectionBase current() {
        return m_socket;
    }

    /**
     * How many messages have arrived so far.
     */
    public long receivedCount() {
        return m_received.get();
    }

    public synchronized void start() {
        if (m_thread != null) {
            return;
        }
        m_thread = new Thread(this::run, "Connection-" + m_reason);
        m_thread.setDaemon(true);
        m_thread.start();
    }

    private void run() {
        String why = null;
        Throwable cause = null;
        fire(new ConnectionEvent(ConnectionEvent.CONNECTING, null));
        try {
            SocketConnectionBase socket = SocketConnectionBase.create(m_params);
            m_socket = socket;
            socket.connect();
            if (m_closed) {
                return;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            m_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            m_connected = true;
            AppLog.log("Connection: connected " + m_params, true);
            fire(new ConnectionEvent(ConnectionEvent.CONNECTED, null));
            Handshake handshake = m_handshake;
            if (handshake != null && !handshake.run(this, in, m_out)) {
                why = "refused";
                return;
            }
            m_loggedIn = true;
            fire(new ConnectionEvent(ConnectionEvent.LOGGED_IN, null));
            while (!m_closed) {
                String text = readFrame(in);
                m_received.incrementAndGet();
                dispatch(MessageParser.decode(text));
            }
        } catch (FinishConnectionException e) {
            AppLog.log("Connection: finished " + e.getCause(), true);
            why = "finished";
            cause = e;
        } catch (EOFException e) {
            why = "closed by server";
            cause = e;
        } catch (IOException e) {
            why = m_closed ? null : e.toString();
            cause = m_closed ? null : e;
        } finally {
            closeSocket();
            fire(new ConnectionEvent(ConnectionEvent.DISCONNECTED, why != null ? why : "closed", cause));
        }
    }

    private void dispatch(FeatureUpdateMessage message) {
        boolean logout = MessageConstants.LOGOUT.equals(message.getType());
        for (MessageListener l : m_listeners) {
            try {
                l.onMessage();
                l.onMessage(message);
                if (logout) {
                    l.onMessage(LogoutRequest.from(message));
                }
            } catch (RuntimeException e) {
                AppLog.err("Connection: listener failed on " + message.getType(), e);
            }
        }
    }

    private void fire(ConnectionEvent event) {
        for (MessageListener l : m_listeners) {
            l.onEvent(event);
            l.onStatus(event.isDisconnect() ? "disconnected" + (event.hasMessage() ? ": " + event.message() : "") : "state " + event.state());
        }
    }

    /**
     * Writes a message; refused until the handshake (the login, which owns the socket until then) is over.
     */
    public void send(BaseMessage message) throws IOException {
        DataOutputStream out = m_out;
        if (out == null || !isConnected() || !m_loggedIn) {
            throw new IOException("not connected");
        }
        writeFrame(out, message.encode());
    }

    /**
     * Ends the connection; the reading thread reports the disconnect.
     */
    public void close() {
        m_closed = true;
        closeSocket();
    }

    private void closeSocket() {
        m_connected = false;
        SocketConnectionBase s = m_socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                AppLog.log("Connection: close failed " + e, true);
            }
        }
    }

    /**
     * Writes one frame: a 4-byte big-endian length, then the UTF-8 text.
     */
    public static void writeFrame(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    public static String readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("bad frame length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "Connection[" + m_reason + " " + m_params + (isConnected() ? " connected" : "") + "]";
    }
}
