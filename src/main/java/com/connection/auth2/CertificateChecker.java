package com.connection.auth2;

import java.security.cert.X509Certificate;

import utils.AppLog;

/**
 * Passes certificate problems of the login connection to the app's listener.
 */
public class CertificateChecker {
    public interface Listener {
        void onCertificateProblem(String hostName, X509Certificate certificate, String issueDescr);
    }

    private static volatile Listener s_listener;

    public static void setListener(Listener listener) {
        s_listener = listener;
    }

    /** @return true when a listener took the problem */
    public static boolean report(String hostName, X509Certificate certificate, String issueDescr) {
        Listener l = s_listener;
        if (l == null) {
            AppLog.warning("Certificate problem with no listener: " + hostName + " " + issueDescr);
            return false;
        }
        l.onCertificateProblem(hostName, certificate, issueDescr);
        return true;
    }
}
