package stubs.sso;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import stubs.brokerage.BrokerageState;
import stubs.brokerage.LoginHandler;

/**
 * Stand-in for the web servers behind the app's pages, on 127.0.0.1 (the brokerage stand-in starts it and hands
 * out its addresses as links): the single sign-on service (POST /sso/Dispatcher) checks the token of a live
 * brokerage session, in one step (the token sent with a timestamped nonce) or in two (a challenge, then the
 * SHA-1 of challenge and token), and answers the user's id with a page token (web apps) or the page's address
 * (portal actions), refusing an unknown session or account; the currency flags (GET /flags/CUR.png, small PNGs
 * with ETags, a matching If-None-Match answered 304); the pages' native requests (GET /api/positions?account=);
 * any other address is a small page.
 */
public class SignOnServer {
    private final LoginHandler m_login;
    private final BrokerageState m_state;
    private final SecureRandom m_random = new SecureRandom();
    private final Map<String, String> m_challenges = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> m_counts = new ConcurrentHashMap<>();
    private HttpServer m_server;

    public SignOnServer(LoginHandler login, BrokerageState state) {
        m_login = login;
        m_state = state;
    }

    /** Listens on a free port of 127.0.0.1; returns its address ("http://127.0.0.1:port"). */
    public String start() throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", this::serve);
        m_server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    /** How often the answer was given: e.g. "200 /flags/EUR.png", "304 /flags/EUR.png", "ERROR unknown session". */
    public int count(String answer) {
        AtomicInteger n = m_counts.get(answer);
        return n != null ? n.get() : 0;
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if ("POST".equals(x.getRequestMethod()) && path.equals("/sso/Dispatcher")) {
                signOn(x, form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.startsWith("/flags/") && path.endsWith(".png")) {
                flag(x, path);
            } else if (path.equals("/api/positions")) {
                String account = form(x.getRequestURI().getRawQuery()).get("account");
                JSONObject positions = new JSONObject();
                for (BrokerageState.Contract c : m_state.contracts()) {
                    double held = m_state.position(account, c.conidEx);
                    if (held != 0) {
                        positions.put(c.conidEx, held);
                    }
                }
                send(x, 200, "application/json", new JSONObject().put("account", account).put("positions", positions).toString());
            } else {
                send(x, 200, "text/html", "<html><head><title>" + path + "</title></head><body>" + path + "</body></html>");
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", e.toString());
        }
    }

    private void signOn(HttpExchange x, Map<String, String> p) throws Exception {
        String name = p.get("user_name");
        String token;
        if (p.containsKey("challenge")) {
            token = oneStepToken(new JSONObject(p.get("challenge")), p.get("response"));
        } else if (p.containsKey("response")) {
            token = twoStepToken(name, p.get("response"));
        } else {
            String challenge = hex(random(16));
            m_challenges.put(String.valueOf(name), challenge);
            send(x, 200, "text/xml", "<Response><Challenge>" + challenge + "</Challenge></Response>");
            return;
        }
        String user = token != null ? m_login.sessionUser(token) : null;
        if (user == null || !user.equals(name)) {
            answer(x, "ERROR", "unknown session");
        } else if (!m_state.accounts(user).contains(p.get("acct_id"))) {
            answer(x, "ERROR", "unknown account");
        } else if ("REST_WEB_APP".equals(p.get("action"))) {
            answer(x, "USERID", user, "XYZAB_TOKEN", hex(random(12)));
        } else {
            answer(x, "USERID", user, "URL", url() + "/portal/" + p.get("action") + "?acct=" + p.get("acct_id") + "&code=" + hex(random(12)));
        }
    }

    /**
     * The token in a one-step response: the values (timestamp, nonce) then the token, each after its 4-byte length;
     * null unless the values are the challenge's.
     */
    private static String oneStepToken(JSONObject challenge, String response) {
        List<byte[]> outer = pair(hexBytes(response));
        List<byte[]> inner = outer.size() == 2 ? pair(outer.get(0)) : outer;
        boolean matches = inner.size() == 2 && lowBits(challenge.optLong("t"), inner.get(0))
                && lowBits(Long.parseUnsignedLong(challenge.optString("rnd", "0"), 16), inner.get(1));
        return matches ? hex(outer.get(1)) : null;
    }

    /** Two values, each after its 4-byte length (the app's hex drops the leading zeros of the first length). */
    private static List<byte[]> pair(byte[] data) {
        for (int pad = 0; pad < 4; pad++) {
            byte[] padded = new byte[pad + data.length];
            System.arraycopy(data, 0, padded, pad, data.length);
            List<byte[]> values = values(padded);
            if (values.size() == 2) {
                return values;
            }
        }
        return new ArrayList<>();
    }

    /** Whether the bytes are the value's lowest bytes (the app sends a value without its leading zero). */
    private static boolean lowBits(long value, byte[] bytes) {
        BigInteger mask = BigInteger.ONE.shiftLeft(8 * bytes.length).subtract(BigInteger.ONE);
        return bytes.length > 0 && BigInteger.valueOf(value).and(mask).equals(new BigInteger(1, bytes));
    }

    /** The user's session token, when the response is the SHA-1 of the challenge given and that token. */
    private String twoStepToken(String name, String response) throws Exception {
        String challenge = m_challenges.remove(String.valueOf(name));
        String token = m_login.sessionToken(name);
        if (challenge == null || token == null) {
            return null;
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(hexBytes(challenge));
        sha1.update(hexBytes(token));
        return new BigInteger(1, sha1.digest()).equals(new BigInteger(response, 16)) ? token : null;
    }

    private void flag(HttpExchange x, String path) throws IOException {
        String currency = path.substring("/flags/".length(), path.length() - ".png".length());
        int h = currency.hashCode();
        BufferedImage image = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int i = 0; i < 24; i++) {
                image.setRGB(i, y, y < 8 ? 0x404040 | (h & 0xBFBFBF) : 0xF0F0F0 ^ ((h >> 8) & 0x3F3F3F));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(png.toByteArray())) + "\"";
        x.getResponseHeaders().set("ETag", etag);
        if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
            m_counts.computeIfAbsent("304 " + path, k -> new AtomicInteger()).incrementAndGet();
            x.sendResponseHeaders(304, -1);
            x.close();
            return;
        }
        m_counts.computeIfAbsent("200 " + path, k -> new AtomicInteger()).incrementAndGet();
        x.getResponseHeaders().set("Content-Type", "image/png");
        x.sendResponseHeaders(200, png.size());
        try (OutputStream out = x.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /** An XML answer of the given elements (name, value, ...). */
    private void answer(HttpExchange x, String... elements) throws IOException {
        StringBuilder sb = new StringBuilder("<Response>");
        for (int i = 0; i < elements.length; i += 2) {
            sb.append('<').append(elements[i]).append('>').append(elements[i + 1].replace("&", "&amp;")).append("</").append(elements[i]).append('>');
        }
        if ("ERROR".equals(elements[0])) {
            m_counts.computeIfAbsent("ERROR " + elements[1], k -> new AtomicInteger()).incrementAndGet();
        }
        send(x, 200, "text/xml", sb.append("</Response>").toString());
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** The values of the data, each after its 4-byte length; none when the data are not whole values. */
    private static List<byte[]> values(byte[] data) {
        List<byte[]> values = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap(data);
        while (buf.remaining() >= 4) {
            int len = buf.getInt();
            if (len < 0 || len > buf.remaining()) {
                break;
            }
            byte[] v = new byte[len];
            buf.get(v);
            values.add(v);
        }
        return buf.hasRemaining() ? new ArrayList<byte[]>() : values;
    }

    private static byte[] strip(byte[] b) {
        return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] hexBytes(String hex) {
        return strip(new BigInteger(hex, 16).toByteArray());
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        m_random.nextBytes(b);
        b[0] |= 0x10;
        return b;
    }

    private static String hex(byte[] b) {
        return new BigInteger(1, b).toString(16);
    }
}
