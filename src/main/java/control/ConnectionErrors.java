package control;

import com.connection.errors.ConnectionError;

/**
 * The connection errors the login screen treats specially.
 */
public class ConnectionErrors {
    /** The server and the app disagree on SSL: the user may switch it. */
    public static final ConnectionError SSL_MISMATCH = new ConnectionError("The secure connection setting does not match the server.", "ssl mismatch");
    /** The connection was ended on purpose (e.g. after a certificate was approved): connect again. */
    public static final ConnectionError RECONNECT_REQUIRED = new ConnectionError("Reconnecting.", "reconnect required");
}
