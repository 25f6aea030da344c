package AlvoVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks to the authenticator server: each request is an ACTION with form parameters, sent by POST;
 * the answer is a form-encoded map, with ERROR set to an ActivationError code on failure. The
 * server's session cookie is kept between requests.
 */
public class UrlFactory {
    private final String url;
    private final IbKeyAccessor accessor;
    private String sessionCookie;

    public UrlFactory(String url, IbKeyAccessor accessor) {
        this.url = url;
        this.accessor = accessor;
    }

    /** Thrown for a failed request, with the error to report. */
    public static class RequestException extends Exception {
        public final ActivationError error;

        RequestException(ActivationError error) {
            super(error.toString());
            this.error = error;
        }
    }

    public Map<String, String> request(String action, String... keyValues) throws RequestException {
        StringBuilder body = new StringBuilder("ACTION=").append(encode(action));
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                body.append('&').append(encode(keyValues[i])).append('=').append(encode(keyValues[i + 1]));
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent", accessor.getUserAgent());
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                sessionCookie = cookie.split(";")[0];
            }
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            Map<String, String> response = parse(read(in));
            if (code >= 400 && !response.containsKey("ERROR")) {
                throw new RequestException(ActivationError.SE_WEB_SERVER_ERROR);
            }
            String error = response.get("ERROR");
            if (error != null) {
                throw new RequestException(errorFromCode(error));
            }
            return response;
        } catch (SocketTimeoutException e) {
            throw new RequestException(ActivationError.CONNECTION_TIMED_OUT);
        } catch (IOException e) {
            accessor.logException("IBKey Http", action + " failed", e);
            throw new RequestException(ActivationError.HTTP_CONNECTION_FAILED);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The error of a server error code, by number or by name; unknown codes give SERVER_ERROR. */
    public static ActivationError errorFromCode(String code) {
        for (ActivationError error : ActivationError.values()) {
            if (error.name().equals(code) || Integer.toString(error.getCode()).equals(code)) {
                return error;
            }
        }
        return ActivationError.SERVER_ERROR;
    }

    public static Map<String, String> parse(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    public static String format(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
