/*
 * Plugs a socket-backed connection into the connection layer: install registers a factory so each
 * new connection is built as this wrapper. openSocket creates the socket from the shared
 * SocketFactory, connects it with the configured timeout, tunes its buffer and delay options and
 * hands it to the base class through setSocket. getPeerCertificate later reads the TLS peer
 * certificate back from that stored socket. getInputStream turns a hostname-verification failure
 * into a certificate report, and into a finishing exception when that report is approved.
 */
package atws.shared.app;

import android.content.Context;
import android.os.PowerManager;

import utils.AppLog;

import app.control.LoginTelemetryManager;
import app.net.ConnectTimeoutHelper;
import app.net.SocketConnectionBase;

import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings;

import com.connection.auth2.CertificateChecker;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class ConnectionWrapper extends  SocketConnectionBase {

    private ConnectionWrapper(ConnectionParams _connectionParams) {
        super(_connectionParams);
    }

    public static void install() {
        // Must run before connections are created; the factory receives the params of each
        // connection, and the private constructor keeps this the only way to build one.
        setConnectionFactory(connParams -> new ConnectionWrapper(connParams));
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            return super.getInputStream();
        } catch (IOException e) {
            // a failed hostname check is passed to CertificateChecker, which may end the connection
            if (e instanceof SSLException && e.getCause() != null) {
                Throwable throwable = e.getCause();
                AppLog.err("got SSLException, cause=" + throwable.getClass() + "  " + throwable.getMessage(), throwable);
                if (throwable instanceof HostnameVerifier.HostnameVerificationException) {
                    X509Certificate cert = ((HostnameVerifier.HostnameVerificationException) throwable).getCertificate();
                    boolean approved = CertificateChecker.report(getConnectionParams().getHost(), cert, throwable.getMessage());
                    if (approved) {
                        // An approved certificate ends the connection through
                        // FinishConnectionException, which wraps the original SSLException; when
                        // it is not approved, the original exception falls through to the rethrow
                        // below.
                        throw new Connection.FinishConnectionException(e);
                    }
                }
            }
            throw e;
        }
    }

    @Override
    public void openSocket() throws IOException {
        Socket sock = null;
        try {
            ConnectionParams cp = getConnectionParams();
    
            if (AppLog.isDebugEnabled()) {
                AppLog.debug("AConnectionWrapper: opening socket for " + cp);
            }
    
            sock = SocketFactory.createSocket(cp);
            
            boolean wasNoDelay;

            int port = ConnectTimeoutHelper.getPort(cp);
            InetSocketAddress socketAddress = new InetSocketAddress(cp.getHost(), port);
            // Telemetry brackets only the connect call of a login connection; if connect throws,
            // socketEnd is skipped and the exception goes to the catch below.
            if (isLoginConnection()) {
                boolean isInPowerSaverMode = false;
                // Power-save state is only reported; any failure to read it, including a missing
                // PowerManager, leaves it false and does not stop the connect.
                try {
                    PowerManager pm = (PowerManager) AppHolder.instance().getApplication().getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        isInPowerSaverMode = pm.isPowerSaveMode();
                    } 
                } catch (Throwable e) {
                    AppLog.err("Failed to get isPowerSaveMode", e);
                }
                
                LoginTelemetryManager.INSTANCE.socketStart(cp.getHost(), cp.getServerId(), SocketFactory.getInstance().getSocketType(), AppSettings.instance().getLoginType(),
                        PersistentSettings.instance.hasLoginTag() ? PersistentSettings.instance.getLoginTag() : null, isInPowerSaverMode);
            }
    
            // The helper's timeout is cast to the int that Socket.connect takes as its timeout in
            // milliseconds.
            sock.connect(socketAddress, (int) ConnectTimeoutHelper.getInstance().getConnectTimeout());
            if (isLoginConnection()) LoginTelemetryManager.INSTANCE.socketEnd();

            if (AppLog.isDebugEnabled()) {
                AppLog.debug("AConnectionWrapper: socket opened: " + sock);
            }
            
            wasNoDelay = sock.getTcpNoDelay();
            
            // Raises the receive buffer to at least 0xFFFF (65535) bytes; a larger platform
            // default, say 131072, is kept as is.
            if (sock.getReceiveBufferSize() < 0xFFFF) {
                sock.setReceiveBufferSize(0xFFFF);
            }
            
            // Nagle's algorithm is switched off so that small writes go out at once; the check
            // skips the call when it is already off.
            if (wasNoDelay == false) {
                sock.setTcpNoDelay(true);
            }
            setSocket(sock);
        } catch (IOException e) {
            // setSocket was never reached, so closing here keeps a half-opened socket from being
            // left behind; the original IOException is then rethrown.
            if (sock != null) sock.close();
            throw e;
        }
    }

    /**
     * @return Returns SSLSocket's peer's Certificate
     */
    public X509Certificate getPeerCertificate() {
        X509Certificate cert = null;

        Socket sock = getSocket();

        // Returns null for a plain socket, for a peer that sent no certificates, for a first
        // certificate that is not X.509 and for an unverified peer; only the first element of the
        // chain, the peer's own certificate, is used.
        if (sock instanceof SSLSocket) {
            SSLSocket ssl_socket = (SSLSocket) sock;
            SSLSession session = ssl_socket.getSession();
            try {
                Certificate[] peerCerts = session.getPeerCertificates();
                if (peerCerts != null && peerCerts.length > 0 ) {
                    if (peerCerts[0] instanceof X509Certificate) {
                        cert = (X509Certificate) peerCerts[0];
                    } 
                } else {
                    AppLog.err("ERROR: no peer's Certificates");
                }
            } catch (SSLPeerUnverifiedException e) {
                AppLog.err("ERROR: the peer's identity has not been verified: " + e, e);
            }
        }
        return cert;
    }

    private boolean sslRetryAllowed = true;

}
