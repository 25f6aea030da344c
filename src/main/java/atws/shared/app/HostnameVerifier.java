package atws.shared.app;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Checks that the server's certificate names the host connected to; a mismatch is reported with the certificate,
 * so the user can be asked whether to trust it.
 */
public class HostnameVerifier implements javax.net.ssl.HostnameVerifier {

    /** The certificate does not name the host. */
    public static class HostnameVerificationException extends Exception {
        private final X509Certificate m_certificate;

        public HostnameVerificationException(String message, X509Certificate certificate) {
            super(message);
            m_certificate = certificate;
        }

        public X509Certificate getCertificate() {
            return m_certificate;
        }
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }

    /** Throws when the session's certificate does not name the host. */
    public void check(String host, SSLSession session) throws HostnameVerificationException {
        if (!verify(host, session)) {
            X509Certificate cert = null;
            try {
                Certificate[] chain = session.getPeerCertificates();
                if (chain.length > 0 && chain[0] instanceof X509Certificate) {
                    cert = (X509Certificate) chain[0];
                }
            } catch (SSLPeerUnverifiedException e) {
                // no certificate to show
            }
            throw new HostnameVerificationException("Certificate does not match host " + host, cert);
        }
    }
}
