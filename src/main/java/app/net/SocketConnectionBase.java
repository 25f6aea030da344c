/*
 * Sockets for server connections are made through a replaceable static factory, so every caller of
 * create gets whatever subclass was last installed. connect opens a TCP socket to the params' host
 * and port, bounded by ConnectTimeoutHelper's shared timeout, and keeps it only once connected;
 * the stream getters throw IOException until then.
 */
package app.net;

import com.connection.connect.ConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A socket to a server of the app. Instances come from the installed factory (the app installs
 * atws.shared.app.ConnectionWrapper's), so the app's socket setup applies to every connection.
 */
public class SocketConnectionBase {

    public interface Factory {
        SocketConnectionBase create(ConnectionParams params);
    }

    /**
     * Volatile so that a factory installed on one thread is used by create on any other.
     */
    private static volatile Factory s_factory = SocketConnectionBase::new;

    private final ConnectionParams m_params;
    private volatile Socket m_socket;

    protected SocketConnectionBase(ConnectionParams params) {
        m_params = params;
    }

    public static void setConnectionFactory(Factory factory) {
        s_factory = factory;
    }

    public static SocketConnectionBase create(ConnectionParams params) {
        return s_factory.create(params);
    }

    public ConnectionParams getConnectionParams() {
        return m_params;
    }

    public boolean isLoginConnection() {
        return m_params.isLogin();
    }

    public void connect() throws IOException {
        openSocket();
    }

    /**
     * Opens a plain socket to the host and port of the params.
     */
    public void openSocket() throws IOException {
        Socket sock = new Socket();
        try {
            // Socket.connect takes an int timeout in milliseconds; with the default 15000 it waits
            // at most 15 seconds, and 0 would mean no limit.
            sock.connect(new InetSocketAddress(m_params.getHost(), ConnectTimeoutHelper.getPort(m_params)),
                    (int) ConnectTimeoutHelper.getInstance().getConnectTimeout());
            sock.setTcpNoDelay(true);
        } catch (IOException e) {
            // Closes the half-made socket so that a failed attempt holds no resources; m_socket
            // keeps its previous value.
            sock.close();
            throw e;
        }
        setSocket(sock);
    }

    protected void setSocket(Socket socket) {
        m_socket = socket;
    }

    public Socket getSocket() {
        return m_socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket().getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket().getOutputStream();
    }

    private Socket socket() throws IOException {
        // Reads the volatile field once so that the null check and the returned socket refer to
        // the same instance.
        Socket s = m_socket;
        if (s == null) {
            throw new IOException("socket not open: " + m_params);
        }
        return s;
    }

    public void close() throws IOException {
        // The field is not cleared, so getSocket still returns the closed socket.
        Socket s = m_socket;
        if (s != null) {
            s.close();
        }
    }
}
