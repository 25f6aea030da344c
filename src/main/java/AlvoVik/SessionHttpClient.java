/*
 * Sends POST requests to an authentication server and carries one session cookie from each
 * response to the next request. exchangeDataWithBody checks activation through the accessor,
 * clears the stored session for init and seamless-auth queries, appends a timestamp and posts
 * either a JSON body or the form query. It then reads the reply and updates sessionId from a
 * JSESSIONID Set-Cookie using extractSessionId and cleanSessionId. Failures come back as JSON
 * error strings rather than exceptions. Static helpers test whether a URL is reachable and map a
 * ServerEnvironment to its endpoint.
 */
package AlvoVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


import org.json.JSONObject;

/**
 * HTTP client that keeps the JSESSIONID cookie value between requests.
 */

public final class SessionHttpClient {
    /**
     * Cleaned JSESSIONID value, or null when no cookie should be sent. Each request reads it once
     * into currentSessionId, so the cookie it sends and the later keep-or-replace decision use the
     * same value even if another thread changes the field meanwhile.
     */
    private volatile String sessionId;

    String getSessionId() {
        return sessionId;
    }

    /**
     * Setting null makes the next request go out without a Cookie header.
     */
    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    SessionHttpClient() {}

    /** Convenience overload — no request body (form-encoded query only). */
    String exchangeData(boolean logging, String url, String queryParams, IbKeyAccessor accessor) {
        // A null body selects the form path, where queryParams becomes the POST body instead of
        // part of the URL.
        return exchangeDataWithBody(logging, url, queryParams, null, accessor);
    }

    /**
     * Returns the response text, or a JSON error string for inactivity or any exception, so
     * callers must inspect the text rather than catch errors.
     */
    String exchangeDataWithBody(boolean logging, String url, String queryParams,
                         org.json.JSONObject requestBody, IbKeyAccessor accessor) {
        String response;
        InputStream inputStream;
        InputStreamReader inputStreamReader = null;
        inputStream = null;

        try {
            //Check to see if not registered. If so, do not try to access the servers
            if (!accessor.isActivated())
                return "{\"ERROR\": \"APP_NOT_CURRENTLY_ACTIVE\"}";

            if (logging) {
                accessor.log("IBKey Network", 2, "exchangeData " + url + "?" + queryParams);
            }

            //check to see if this is an IBKeyMgr INIT request. It resets the session id.
            if (url != null && url.contains("IBKeyMgr") && queryParams.contains("ACTION=INIT&")) {
                sessionId = null;
                if (logging) {
                    accessor.log("IBKey Network", 2, "resetting m_sessionId");
                }
            }
            //check to see if AuthenticatorMgr INIT to also reset the session id
            else if (url != null && url.contains("AuthenticatorMgr") && queryParams.contains("ACTION=INIT&")) {
                sessionId = null;

                if (logging) {
                    accessor.log("IBKey Network", 2, "resetting m_sessionId");
                }
            }
            //check to see if this is a seamless auth request to also reset the session id
            else if (url != null && queryParams.contains("r&cr=")){
                sessionId = null;

                if (logging) {
                    accessor.log("IBKey Network", 2, "resetting m_sessionId for seamless auth");
                }
            }
            // The copy is taken after any reset, so an init request sends no cookie.
            String currentSessionId = sessionId;

            // append a ts= timestamp to the query string
            if (queryParams != null) {
                // The timestamp is added after the reset checks, so they see the caller's query.
                // For example "ACTION=X" becomes "ACTION=X&ts=<current millis>".
                queryParams += "&ts=" + String.valueOf(System.currentTimeMillis());
            }

            if (logging) {
                accessor.log("IBKey Network", 2, "exchangeData with sessionID present: " + (currentSessionId != null));
            }

            // JSON body requests put the params in the URL query string.
            // Form-encoded requests write queryParams to the output stream.
            URL authenticatorURL = new URL(requestBody != null ? url + "?" + queryParams : url);
            // openConnection does not connect yet, so the method, timeouts and headers below take
            // effect only because they come before getOutputStream.
            HttpURLConnection urlConnection = (HttpURLConnection) authenticatorURL.openConnection();
            // Needed before getOutputStream can be called to write a body.
            urlConnection.setDoOutput(true);

            urlConnection.setRequestMethod("POST");
            // Values are in milliseconds: 20 s to connect and 30 s for each read, each surfacing
            // as SocketTimeoutException.
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(30000);
            if (requestBody != null) {
                // Only JSON requests set a Content-Type header here.
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            }
            // Send the current session id as a cookie
            if (currentSessionId != null) {
                urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + currentSessionId);
            }

            // The writer uses utf-8, as named in the Content-Type.
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
            // Exactly one payload is written: the JSON text, or the query string with its
            // timestamp.
            if (requestBody != null) {
                printWriter.print(requestBody.toString());
            } else {
                printWriter.print(queryParams);
            }
            // Closing flushes the body and must happen before getInputStream, which reads the
            // reply to what was written.
            printWriter.close();


            // HttpURLConnection throws IOException here for error statuses (400 and above), which
            // ends in the generic catch as HTTP_CONNECTION_FAILED.
            inputStream = urlConnection.getInputStream();
            // Decodes using the platform default charset.
            inputStreamReader = new InputStreamReader(inputStream);
            char[] buff = new char[1024];
            int read;
            StringBuilder sb = new StringBuilder();
            // The loop stops at end of stream, when read returns -1.
            while ((read = inputStreamReader.read(buff)) > 0) {
                sb.append(buff, 0, read);
            }
            response = sb.toString();

            String newSessionId = extractSessionId(logging, urlConnection, accessor);
            // The old id is kept only when the server sent no JSESSIONID. For example, with old
            // "a" and none sent the field stays "a", with old "a" and new "b" it becomes "b", and
            // with neither it stays null.
            if ((newSessionId == null) && (currentSessionId != null)) {
                if (logging) {
                    accessor.log("IBKey Network", 1, "sessionIdInfo not reset. Current sessionID = " + accessor.getServerUrl(SessionHttpClient.this.sessionId));
                }
            } else {
                if (logging) {
                    accessor.log("IBKey Network", 2, "new sessionIdInfo = " + accessor.getServerUrl(newSessionId));
                }
                sessionId = newSessionId;
            }

            //Check to see if we're still active
            if (!accessor.isActivated()) {
                return "{\"ERROR\": \"APP_NOT_CURRENTLY_ACTIVE\"}";
            }
            return response;

        } catch (ConnectException | SocketTimeoutException ce) {
            accessor.logException("IBKey Network",
                    "exchangeData() ConnectException",
                    ce);
            accessor.log("IBKey Network", 4, "exchangeData(): "
                    + "exchangeData " + url + "?" + queryParams);

            if ((ce.getMessage().contains("Connection timed out")) || (ce.getMessage().contains("connect timed out"))) {
                return "{\"ERROR\": \"CONNECTION_TIMED_OUT\"}";
            } else {
                return "{\"ERROR\": \"HTTP_CONNECTION_FAILED\"}";
            }

        } catch (MalformedURLException me) {
            accessor.logException("IBKey Network",
                "exchangeData() MalformedURLException",
                me);
            accessor.log("IBKey Network", 4, "exchangeData(): "
                    + "exchangeData " + url + "?" + queryParams);
            return "{\"ERROR\": \"HTTP_CONNECTION_FAILED\"}";

        } catch (Exception e) {
            accessor.logException("IBKey Network",
                    "exchangeData() error",
                    e);
            accessor.log("IBKey Network", 4, "exchangeData(): "
                    + "exchangeData " + url + "?" + queryParams);
            return "{\"ERROR\": \"HTTP_CONNECTION_FAILED\"}";

        } finally {
            // The stream and reader are closed separately, and a failed close is only logged, so
            // it cannot replace the return value.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    accessor.logException("IBKey Network", "Stream Close", e);
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    accessor.logException("IBKey Network", "Stream Close", e);
                }
            }
        }
    }

    /**
     * Scans every Set-Cookie header and returns the cleaned value of the first cookie named
     * JSESSIONID, matched ignoring case, or null if there is none. HttpCookie.parse throws
     * IllegalArgumentException on a malformed header, and that reaches the caller's generic catch.
     */
    private String extractSessionId (boolean logging, HttpURLConnection urlConnection, IbKeyAccessor accessor) {
        String newSessionId = null;
        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        List<String> cookies = headers.get("Set-Cookie");
        String tempStr = "";

        if (cookies != null) {
            for (Iterator<String> iterator = cookies.iterator(); iterator.hasNext();) {
                List<HttpCookie> ckList = HttpCookie.parse(iterator.next());
                for (HttpCookie ck : ckList) {
                    if ( "JSESSIONID".equalsIgnoreCase(ck.getName())) {
                        newSessionId = cleanSessionId(ck.getValue());
                        tempStr= ck.getName();
                        if (logging) {
                            accessor.log("IBKey Network", 1, "temp log: cookie = " + tempStr);
                        }
                        return newSessionId;
                    }
                }
            }
        }
        return newSessionId;
    }

    /**
     * Keeps only letters, digits and dots, so "abc-123.node1" becomes "abc123.node1", and null
     * passes through unchanged.
     */
    private String cleanSessionId(String sessionId) {
        if (sessionId != null) {
            sessionId = sessionId.replaceAll("[^a-zA-Z0-9.]", "");
        }
        return sessionId;
    }

    /**
     * Check to see if we can reach the specified URL
     *
     * @param url URL to test.
     * @param accessor used for diagnostic log messages
     * @return True if we can connect to that address
     */
    static boolean isUrlReachable (String url, IbKeyAccessor accessor){
        // Any failure returns false after logging, whether a bad URL, a non-HTTP scheme failing
        // the cast, a refused connection or a timeout.
        try {
            // The cast works for both http and https URLs, such as the LOCAL_DEV one.
            HttpURLConnection urlc = (HttpURLConnection) (new URL(url).openConnection());
            urlc.setConnectTimeout(20000);
            urlc.setReadTimeout(30000);
            // connect only opens the connection and reads no response, so the HTTP status plays no
            // part in the result.
            urlc.connect();
            accessor.log("IBKey Network", 2, "SUCCESSFUL connection for url: " + url);
            urlc.disconnect();

            return true;
        } catch (Exception e) {
            accessor.logException("IBKey Network", "FAILED connection for url: " + url, e);
        }
        return false;
    }

    /**
     * Each listed constant maps to its own endpoint, and the default branch sends any other
     * constant to production. A null server throws NullPointerException at the switch.
     */
    public static String getAuthenticatorUrl(ServerEnvironment server)
    {
        String urlVal = "";

        switch(server)
        {
            case PROD:      //Production server
                urlVal = "https://prod.broker.example/sso/AuthenticatorMgr";
                break;
            case QA:        //QA server
                urlVal = "https://qa.broker.example/sso/AuthenticatorMgr";
                break;
            case HK:        //HongKong server
                urlVal = "https://hk.broker.example/sso/AuthenticatorMgr";
                break;
            case INTERNAL:     //internal server
                urlVal = "https://www.broker.example/sso/AuthenticatorMgr";
                break;
            case HANDYKEY:
                urlVal = "https://us.keyportal.example/sso/AuthenticatorMgr";
                break;
            case HANDYKEY_HK:
                urlVal = "https://hk.keyportal.example/sso/AuthenticatorMgr";
                break;
            // The only plain-http entry, on localhost port 8080.
            case LOCAL_DEV: //Local development server
                urlVal = "http://localhost:8080/sso/AuthenticatorMgr";
                break;
            default:
                urlVal = "https://prod.broker.example/sso/AuthenticatorMgr";
                break;

        }

        return urlVal;

    }

    /**
     * Only QA gets the QA URL. Every other value, including null, gets production, because == does
     * not dereference envMode.
     */
    String getDefaultAuthenticatorUrl (ServerEnvironment envMode) {
        return (envMode == ServerEnvironment.QA)?
                "https://qa.broker.example/sso/AuthenticatorMgr":
                "https://prod.broker.example/sso/AuthenticatorMgr";
    }
}
