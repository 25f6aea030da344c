package atws.shared.app;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import com.connection.connect.ConnectionParams;

/**
 * Makes the unconnected sockets of the server connections: plain, or SSL when the connection asks for it.
 */
public class SocketFactory {

    private static final SocketFactory s_instance = new SocketFactory();
    private volatile String m_socketType = "PLAIN";

    public static SocketFactory getInstance() {
        return s_instance;
    }

    public static Socket createSocket(ConnectionParams cp) throws IOException {
        boolean ssl = cp.isSsl();
        s_instance.m_socketType = ssl ? "SSL" : "PLAIN";
        return ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
    }

    /** The kind of the last socket made, as telemetry reports it. */
    public String getSocketType() {
        return m_socketType;
    }
}
