/*
 * Static helpers. The TLS part replaces the process-wide default HTTPS socket factory and hostname
 * verifier, either with a factory whose trust manager logs the server certificate before
 * delegating to the platform checks, or with the defaults captured at class load. The rest are
 * small utilities: a main-thread test, 512 random bytes, null-or-empty checks, string masking
 * built through a Processor, and a hex duration format.
 */
package com.ib.net;

import android.os.Looper;

import utils.AppLog;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Common utilities
 */
public class NetworkUtils {

    // Trust certificate logic
    private static SSLSocketFactory trustAllSocketFactory;
    /**
     * Kept alongside the cached factory; it is only assigned while the logging factory is built.
     */
    private static TrustManager[] trustManagers;
    /**
     * Captured when the class loads, before any setup replaces them, so a later call with the flag
     * off can always restore the originals.
     */
    private static final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    // Installs the certificate-logging factory when enabled in the config, otherwise the defaults; returns true if the defaults are in use
    public static boolean setupTrustAllCertificates() {
        SSLSocketFactory sslFactoryToSet = defaultSocketFactory;
        HostnameVerifier hostnameVerfToSet = defaultHostnameVerifier;
        if (ChartStyle.getConfig().isTrustAllEnabled()) {
            // The logging factory is built once and cached; later calls reuse it.
            if (trustAllSocketFactory == null) {
                final NetworkConfig config = ChartStyle.getConfig();

                SSLContext sc = null;
                try {
                    // All real certificate validation is delegated to this platform manager; the
                    // anonymous wrapper only adds logging.
                    final X509TrustManager platformTrustManager = platformTrustManager();
                    trustManagers = new TrustManager[]{new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            AppLog.logVerbose(">>> getAcceptedIssuers");
                            return platformTrustManager.getAcceptedIssuers();
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            AppLog.logVerbose(">>> checkServerTrusted");
                            platformTrustManager.checkClientTrusted(certs, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            AppLog.logVerbose(">>> checkServerTrusted");
                            if (config.isDebugEnabled()) {
                                // The first certificate of the chain, the server's own, is logged
                                // only when debug is enabled, and only before the platform check
                                // runs.
                                String certificateDetails = certs[0].toString();
                                config.logDebug("-----------Server certificate-----------\n" + certificateDetails);
                            }
                            platformTrustManager.checkServerTrusted(certs, authType);
                        }
                    }};

                    sc = SSLContext.getInstance("SSL");
                    sc.init(null, trustManagers, new SecureRandom());
                    trustAllSocketFactory = sc.getSocketFactory();
                } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException unused) {
                    ChartStyle.getConfig().logDebug("IbCommonUtils.setupHTTPSConnectionsFactory can't setup trust all cert socket factory");
                    // we ignore this
                    ChartStyle.getConfig().setTrustAllCerts(false);
                }
            }
            if (trustAllSocketFactory != null) {
                sslFactoryToSet = trustAllSocketFactory;
                // Delegates every hostname check to the default verifier, so verification is
                // unchanged; only the object differs.
                hostnameVerfToSet = (hostname, session) -> defaultHostnameVerifier.verify(hostname, session);
            } else
                ChartStyle.getConfig().logDebug("IbCommonUtils.setupHTTPSConnectionsFactory can't setup");
        }
        // These are JVM-wide defaults, so they apply to every HttpsURLConnection created
        // afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslFactoryToSet);
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerfToSet);
        // A reference comparison: true only when the default factory was installed, either because
        // the flag is off or because building the logging factory failed.
        return (sslFactoryToSet == defaultSocketFactory);
    }

    /**
     * A null KeyStore initialises the factory with the system's default trust store. The first
     * X509 manager it offers is used; if there is none, a NoSuchAlgorithmException goes to the
     * caller's catch.
     */
    private static X509TrustManager platformTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new NoSuchAlgorithmException("No X509TrustManager available");
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Tries the SUN provider's SHA1PRNG first, then the default SecureRandom, then
     * java.util.Random. Any failure is swallowed, so the method always returns 512 filled bytes.
     */
    public static byte[] generateRandomBytes() {
        SecureRandom sr = null;
        try {
            sr = SecureRandom.getInstance("SHA1PRNG",
                    "SUN");
        } catch (Exception e) {
            // do nothing
        }
        if (sr == null) {
            try {
                sr = new SecureRandom();
            } catch (Exception e) {
                // do nothing
            }
        }
        byte[] ranBytes = new byte[512];
        if (sr != null) {
            sr.nextBytes(ranBytes);
        } else {
            // Unlikely
            (new Random()).nextBytes(ranBytes);
        }

        return ranBytes;
    }

    public static boolean isEmptyCollection(Collection<?> source) {
        return source == null || source.isEmpty();
    }

    public static boolean isEmptyMap(Map<?, ?> source) {
        return source == null || source.isEmpty();
    }

    public static boolean isEmptySequence(CharSequence source) {
        return source == null || source.length() == 0;
    }

    public static boolean equalsNullSafe(String obj1, String obj2) {
        // Null and "" count as equal: ("", null) gives true and (null, "a") gives false. Otherwise
        // this is plain String.equals.
        return isEmptySequence(obj1) ? isEmptySequence(obj2) : obj1.equals(obj2);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmptyObject(Object obj) {
        // A String is empty when it is null or has length 0; any other object is empty only when
        // it is null.
        return obj instanceof String ? isEmptySequence((String) obj) : obj == null;
    }

    public static boolean isNotEmpty(CharSequence source) {
        return !isEmptySequence(source);
    }

    public static boolean isNotBlankOrSpace(CharSequence source) {
        // Rejects only the exact one-character string " "; longer runs of spaces pass.
        return isNotEmpty(source) && !source.equals(" ");
    }

    public static String toSafeString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static String buildString(Processor<Integer, String> proc) {
        StringBuilder sb = new StringBuilder();
        // The loop ends only when the processor returns null, so every processor passed here must
        // eventually return null or the call never returns.
        for (int counter = 0; true; counter++) {
            String c = proc.process(counter);
            if (c == null) {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Masks a string: keeps the first and the last two characters,
     * replaces characters 1 to 3 with '*' and drops the rest.
     *
     * @param value string to mask
     * @return masked string
     */
    public static String maskString(final String value) {
        return NetworkUtils.buildString(new Processor<Integer, String>() {
            @Override
            public String process(Integer counter) {
                // For "abcdefgh" (length 8): index 0 gives "a", indexes 1 to 3 give "*", 4 and 5
                // give "", 6 and 7 give "g" and "h", so the result is "a***gh". For "abc" every
                // index is first or last two, so it is unchanged, and null yields "".
                if (value != null && counter < value.length()) {
                    if (counter == 0 ||
                            counter >= (value.length() - 2)) {
                        return value.substring(counter, counter + 1);
                    } else if (counter > 0 && counter < 4) {
                        return "*";
                    } else {
                        return "";
                    }
                }
                return null;
            }
        });
    }

    public static String formatDuration(long duration) {
        // The whole seconds are written in hex, then ".", then the leftover milliseconds in hex
        // zero-padded to four digits. For example, 123456 ms gives 123 s = "7b" and 456 ms =
        // "1c8", so the result is "7b.01c8".
        StringBuffer strBuf = new StringBuffer();
        long sec = (duration / 1000);
        strBuf.append(Long.toHexString(sec));
        strBuf.append(".");
        String ms = Long.toHexString(duration % 1000);
        for (int n = 0; n < 4 - ms.length(); n++)
            strBuf.append("0");
        strBuf.append(ms);
        return strBuf.toString();
    }

    public static String nullToEmpty(String s) {
        return (s == null) ? "" : s;
    }

    public static boolean isZeroOrMax(int number) {
        // True for exactly two values, 0 and Integer.MAX_VALUE.
        return number == 0 || number == Integer.MAX_VALUE;
    }

}
