package stubs.brokerage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the brokerage server's login (called by BrokerageServer for each new connection):
 * checks the user's password by the challenge the app answers (md5(md5(password) xor payload)),
 * asks users that have a second factor for a code it makes and "delivers" to the chosen device,
 * refuses with the codes app.control.LoginError knows, gives each session a token (the sign-on stand-in
 * checks it; "remember me" may log in with it later) and takes
 * it back on a later login, and ends sessions on logout. A user whose device is registered with the
 * authenticator stand-in (setAuthenticator) is asked a token challenge, which it checks; a user with
 * a grid card is asked the card's values at two positions (a picture), one with a temporary code
 * for it. The login's answer tells the
 * days until the password expires; an expired password is refused. A user's sessions may last a
 * limited time (BrokerageServer ends them as expired). A locked account's login is refused with a
 * request to contact the help desk. A demo login tells the e-mail the user gave;
 * its answer tells the state of that e-mail's demo account.
 * It reads and writes the login's frames with its own code: a frame is an int class id, an int data
 * length and the data; the data is a list of values, each an int length and its bytes (big-endian).
 */
public class LoginHandler {
    /** LoginError codes the app maps refusals to. */
    static final int INVALID_CREDENTIALS = 300;
    static final int TST_FAILED = 201;
    /** The login frames' class ids. */
    static final int AUTH_QUERY = 1690, CHALLENGE = 1691, CHALLENGE_ANSWER = 1692, SECOND_FACTOR = 1694,
            SECOND_FACTOR_ANSWER = 1695, AUTH_RESULT = 1696;
    /** The auth query's token mode and its flags. */
    static final int MODE_TOKEN = 2, FLAG_PAPER = 1, FLAG_READ_ONLY = 2, FLAG_REMEMBER = 4;
    /** The refusal reasons the app knows by name. */
    static final String INCORRECT_SECURITY_CODE = "INCORRECT_SECURITY_CODE", INTERNAL_ERROR = "INTERNAL_ERROR";
    /** The device name of a second factor answered by the authenticator on the user's device. */
    static final String AUTHENTICATOR = "ibkey";

    private static class User {
        final String name;
        final String password;
        final Map<String, String> devices = new LinkedHashMap<>();
        String code;
        String token;
        /** Days until the password expires (-1: expired), or null. */
        Long passwordExpiry;
        /** The values of the user's grid card by position ("C4"), or null. */
        Map<String, String> grid;
        /** The temporary code the user was given in place of the second factor, or null. */
        String temporaryCode;
        /** How long the user's sessions last (ms) before the server ends them as expired; 0: for ever. */
        long sessionLength;
        /** The account is locked: a login is refused and the user asked to contact the help desk. */
        boolean locked;

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** The authenticator server that knows the users' registered devices (stubs.authenticator). */
    public interface Authenticator {
        /** The verifier of the challenge for the user's registered device, or null when the user has none. */
        String verifier(String user, String challenge);

        /** Whether the response of the user's device answers the challenge. */
        boolean answers(String user, String challenge, String response);
    }

    private volatile Authenticator authenticator;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    /** The token of each user's session (what the sign-on stand-in checks). */
    private final Map<String, String> sessionTokens = new ConcurrentHashMap<>();
    private final Map<String, String> features = new ConcurrentHashMap<>();
    /** The demo accounts by e-mail, with their state (a demo login's e-mail that has none is new). */
    private final Map<String, String> demoEmails = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile long heartbeatInterval = 30000, heartbeatTimeout = 10000;

    public LoginHandler() {
        addUser("alice", "alice123", false);
        addUser("bob", "bob123", true);
        // the demo account's public login (credentials.LoginCredentials.Demo)
        addUser("demo", "demo", false);
        // a user whose second factor is the authenticator on the device
        User carol = new User("carol", "carol123");
        carol.devices.put(AUTHENTICATOR, "Authenticator");
        users.put(carol.name, carol);
        // erin's password expires in 5 days, fred's has expired
        addUser("erin", "erin123", false);
        users.get("erin").passwordExpiry = 5L;
        addUser("fred", "fred123", false);
        users.get("fred").passwordExpiry = -1L;
        // gina's second factor is a grid card (5 x 5 values of 3 digits)
        User gina = new User("gina", "gina123");
        gina.devices.put("grid", "Grid card");
        gina.grid = new LinkedHashMap<>();
        for (char column = 'A'; column <= 'E'; column++) {
            for (int row = 1; row <= 5; row++) {
                gina.grid.put(column + String.valueOf(row), String.format("%03d", random.nextInt(1000)));
            }
        }
        users.put(gina.name, gina);
        // kate logs in with the temporary code the help desk gave her
        User kate = new User("kate", "kate123");
        kate.devices.put("temp", "Temporary code");
        kate.temporaryCode = String.format("%08d", random.nextInt(100000000));
        users.put(kate.name, kate);
        // hugo's sessions expire after 10 seconds
        addUser("hugo", "hugo123", false);
        users.get("hugo").sessionLength = 10000;
        // lena's account is locked: she is to call the help desk
        addUser("lena", "lena123", false);
        users.get("lena").locked = true;
        // ruth holds cash in three currencies, a stock priced in EUR and a combo (PortfolioHandler)
        addUser("ruth", "ruth123", false);
        // dora has a demo account under her e-mail
        demoEmails.put("dora@example.com", "EXISTING");
    }

    /** How long the user's sessions last (ms) before the server ends them as expired; 0: for ever. */
    public long sessionLength(String user) {
        User u = user != null ? users.get(user) : null;
        return u != null ? u.sessionLength : 0;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    /** The keep-alive the logins tell the app: a ping every interval, an answer awaited for timeout (ms). */
    public void setHeartbeat(long interval, long timeout) {
        heartbeatInterval = interval;
        heartbeatTimeout = timeout;
    }

    /** Adds a user; one with a second factor gets two devices, an "SMS phone" and an "Email". */
    public void addUser(String user, String password, boolean secondFactor) {
        User u = new User(user, password);
        if (secondFactor) {
            u.devices.put("sms", "SMS phone");
            u.devices.put("email", "Email");
        }
        users.put(user, u);
    }

    /** Features (comma separated) the login response lists for the user. */
    public void addFeatures(String user, String list) {
        features.merge(user, list, (a, b) -> a + "," + b);
    }

    /** The last second-factor code made for the user (what the device would show, or the grid card for the positions asked). */
    public String lastCode(String user) {
        User u = users.get(user);
        return u != null ? u.code : null;
    }

    public boolean isReadOnly(String user) {
        return Boolean.TRUE.equals(sessions.get(user));
    }

    public void logout(String user) {
        if (user != null) {
            sessions.remove(user);
            sessionTokens.remove(user);
        }
    }

    /** The token (hex) of the user's live session, or null. */
    public String sessionToken(String user) {
        return user != null && sessions.containsKey(user) ? sessionTokens.get(user) : null;
    }

    /** The user of the live session with this token (hex), or null. */
    public String sessionUser(String token) {
        for (Map.Entry<String, String> e : sessionTokens.entrySet()) {
            if (e.getValue().equals(token) && sessions.containsKey(e.getKey())) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Runs the login on a new connection.
     * @return the logged-in user, or null when refused (the refusal has been sent)
     */
    public String login(DataInputStream in, DataOutputStream out) throws IOException {
        List<byte[]> query = expect(in, AUTH_QUERY);
        String name = string(query, 1);
        int mode = intOf(string(query, 2));
        int flags = intOf(string(query, 3));
        User user = name != null ? users.get(name) : null;
        boolean readOnly = (flags & FLAG_READ_ONLY) != 0;
        String demoEmail = string(query, 5);

        if (mode == MODE_TOKEN) {
            byte[] token = query.size() > 4 ? query.get(4) : new byte[0];
            if (user == null || user.token == null || !user.token.equals(new BigInteger(1, token).toString(16))) {
                return refuse(out, TST_FAILED, null, "Stored login is no longer valid");
            }
            return accept(out, user, readOnly, flags, null);
        }

        byte[] payload = new byte[16];
        random.nextBytes(payload);
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        send(out, CHALLENGE, payload, nonce);
        List<byte[]> answer = expect(in, CHALLENGE_ANSWER);
        if (user == null || answer.size() < 2 || !Arrays.equals(answer.get(1), nonce)
                || !Arrays.equals(answer.get(0), expected(payload, user.password))) {
            return refuse(out, INVALID_CREDENTIALS, null, "Invalid username or password");
        }
        if (user.passwordExpiry != null && user.passwordExpiry < 0) {
            send(out, AUTH_RESULT, "fail", "100", "", "The password has expired", "passwordExpiry", "-1");
            return null;
        }
        if (user.locked) {
            send(out, AUTH_RESULT, "fail", "100", "", "The account is locked: please contact us", "contactUs", "1");
            return null;
        }
        String challenge = String.format("%06d", random.nextInt(1000000));
        Authenticator auth = authenticator;
        String verifier = auth == null || readOnly ? null : auth.verifier(user.name, challenge);
        if ((user.devices.isEmpty() && verifier == null) || readOnly) {
            return accept(out, user, readOnly, flags, demoEmail);
        }
        String device = verifier != null ? AUTHENTICATOR : user.devices.keySet().iterator().next();
        if (AUTHENTICATOR.equals(device)) {
            sendTokenChallenge(out, user, challenge, verifier);
        } else {
            sendCode(out, user, device);
        }
        while (true) {
            List<byte[]> a = expect(in, SECOND_FACTOR_ANSWER);
            String action = string(a, 0);
            String value = string(a, 1);
            if ("code".equals(action)) {
                if (verifier != null ? auth.answers(user.name, challenge, value) : user.code != null && user.code.equals(value)) {
                    user.code = null;
                    return accept(out, user, false, flags, null);
                }
                return refuse(out, 100, INCORRECT_SECURITY_CODE, "Incorrect security code");
            } else if ("ro".equals(action)) {
                return accept(out, user, true, flags, null);
            } else if ("change".equals(action)) {
                send(out, SECOND_FACTOR, "select", "", deviceList(user));
            } else if ("select".equals(action) && user.devices.containsKey(value)) {
                device = value;
                sendCode(out, user, device);
            } else if ("resend".equals(action)) {
                sendCode(out, user, device);
            } else {
                return refuse(out, 100, INTERNAL_ERROR, "Unexpected answer " + action);
            }
        }
    }

    private void sendCode(DataOutputStream out, User user, String device) throws IOException {
        if (user.grid != null) {
            sendGrid(out, user);
            return;
        }
        if (user.temporaryCode != null) {
            user.code = user.temporaryCode;
            send(out, SECOND_FACTOR, "temp", "Enter your temporary code", deviceList(user), user.devices.get("temp"), "");
            return;
        }
        user.code = String.format("%06d", random.nextInt(1000000));
        System.out.println("LoginHandler: code for " + user.name + " sent to " + user.devices.get(device));
        send(out, SECOND_FACTOR, "code", "A code was sent to your " + user.devices.get(device), deviceList(user),
                user.devices.get(device), "sms,voice,email");
    }

    /** The grid card's challenge: a picture of two positions; the answer is their values, one after the other. */
    private void sendGrid(DataOutputStream out, User user) throws IOException {
        List<String> positions = new ArrayList<>(user.grid.keySet());
        String first = positions.remove(random.nextInt(positions.size()));
        String second = positions.get(random.nextInt(positions.size()));
        user.code = user.grid.get(first) + user.grid.get(second);
        send(out, SECOND_FACTOR, "grid", stubs.authenticator.AuthenticatorServer.picture(first + " " + second), deviceList(user), user.devices.get("grid"), "");
    }

    /**
     * The authenticator's challenge (token subtype 5, with a verifier): the device's authenticator
     * answers it; no code is made here. Without a registered device the verifier fits no device.
     */
    private void sendTokenChallenge(DataOutputStream out, User user, String challenge, String verifier) throws IOException {
        user.code = null;
        send(out, SECOND_FACTOR, "token", challenge, deviceList(user), "Authenticator", "",
                verifier != null ? verifier : new BigInteger(64, random).toString(16), "5");
    }

    private static String deviceList(User user) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> d : user.devices.entrySet()) {
            sb.append(sb.length() > 0 ? "," : "").append(d.getKey()).append(':').append(d.getValue());
        }
        return sb.toString();
    }

    /** Accepts the login; a demo login that gave an e-mail is told the state of its demo account. */
    private String accept(DataOutputStream out, User user, boolean readOnly, int flags, String demoEmail) throws IOException {
        if (sessions.containsKey(user.name)) {
            System.out.println("LoginHandler: " + user.name + " had a session; the new login replaces it");
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("user", user.name);
        values.put("serverName", "stand-in");
        values.put("loginInfo", user.name + (readOnly ? " (read-only)" : ""));
        values.put("readOnly", readOnly ? "1" : "0");
        values.put("reconnect", "1");
        values.put("heartbeatInterval", String.valueOf(heartbeatInterval));
        values.put("heartbeatTimeout", String.valueOf(heartbeatTimeout));
        values.put("paper", (flags & FLAG_PAPER) != 0 ? "1" : "0");
        values.put("accountTypes", (flags & FLAG_PAPER) != 0 ? "1" : "0"); // the account-type bits: 1 a paper account
        if (user.passwordExpiry != null) {
            values.put("passwordExpiry", String.valueOf(user.passwordExpiry));
        }
        if (demoEmail != null && !demoEmail.isEmpty()) {
            values.put("demoEmailState", demoEmails.getOrDefault(demoEmail.toLowerCase(), "NEW"));
        }
        // alerts for all; a user with a second factor may log in later with read-only access instead of it
        values.put("features", user.devices.isEmpty() ? "ALERTS" : "READ_ONLY_ACCESS,ALERTS");
        // each session has its token; a "remember me" login may log in with it later
        byte[] t = new byte[16];
        random.nextBytes(t);
        t[0] |= 0x10;
        String token = new BigInteger(1, t).toString(16);
        if (features.containsKey(user.name)) {
            values.merge("features", features.get(user.name), (a, b) -> a + "," + b);
        }
        if ((flags & FLAG_REMEMBER) != 0 && !readOnly) {
            user.token = token;
        }
        values.put("token", token);
        sessionTokens.put(user.name, token);
        sessions.put(user.name, readOnly);
        List<Object> result = new ArrayList<>(Arrays.asList("ok", "0", "", ""));
        for (Map.Entry<String, String> e : values.entrySet()) {
            result.add(e.getKey());
            result.add(e.getValue());
        }
        send(out, AUTH_RESULT, result.toArray());
        return user.name;
    }

    /** A refusal: the LoginError code, the reason's name (or none) and the message. */
    private String refuse(DataOutputStream out, int code, String reason, String message) throws IOException {
        send(out, AUTH_RESULT, "fail", String.valueOf(code), reason != null ? reason : "", message);
        return null;
    }

    private static byte[] expected(byte[] payload, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] out = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] mixed = new byte[16];
            for (int i = 0; i < 16; i++) {
                mixed[i] = (byte) (payload[i] ^ out[i]);
            }
            return md5.digest(mixed);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the next frame, which must be of the class; returns its values. */
    private static List<byte[]> expect(DataInputStream in, int classId) throws IOException {
        int id = in.readInt();
        int length = in.readInt();
        if (length < 0 || length > 1 << 20) {
            throw new IOException("Bad login frame length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        if (id != classId) {
            throw new IOException("Expected login frame " + classId + ", got " + id);
        }
        List<byte[]> values = new ArrayList<>();
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
        while (d.available() >= 4) {
            int n = d.readInt();
            if (n < 0 || n > d.available()) {
                break;
            }
            byte[] v = new byte[n];
            d.readFully(v);
            values.add(v);
        }
        return values;
    }

    private static String string(List<byte[]> values, int index) {
        return index < values.size() ? new String(values.get(index), StandardCharsets.UTF_8) : null;
    }

    /** Sends a frame of the class with the values (bytes as they are, others as their UTF-8 text). */
    private static void send(DataOutputStream out, int classId, Object... values) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        for (Object v : values) {
            byte[] b = v == null ? new byte[0] : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
            d.writeInt(b.length);
            d.write(b);
        }
        out.writeInt(classId);
        out.writeInt(data.size());
        data.writeTo(out);
        out.flush();
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
