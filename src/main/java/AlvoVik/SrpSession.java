package AlvoVik;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The client side of an SRP-6a exchange (2048-bit group of RFC 5054, SHA-256): the password never
 * leaves the device, and both sides prove that they derived the same session key.
 */
public class SrpSession {
    public static final BigInteger N = new BigInteger(
            "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310D"
            + "CD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF74"
            + "7359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D"
            + "5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
            + "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
    public static final BigInteger G = BigInteger.valueOf(2);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String userName;
    private final BigInteger a;
    private final BigInteger bigA;
    private byte[] key;
    private byte[] m1;

    public SrpSession(String userName) {
        this.userName = userName;
        a = new BigInteger(256, RANDOM);
        bigA = G.modPow(a, N);
    }

    public String getUsername() {
        return userName;
    }

    /** The client's public value A, sent with the user name. */
    public String getPublicValue() {
        return bigA.toString(16);
    }

    /**
     * From the server's salt and public value B: the proof M1 that the client knows the password.
     * Throws when B is invalid.
     */
    public String computeProof(String saltHex, String serverPublicHex, String password) {
        BigInteger bigB = new BigInteger(serverPublicHex, 16);
        if (bigB.mod(N).signum() == 0) {
            throw new IllegalArgumentException("invalid server value");
        }
        BigInteger u = hashNumbers(bigA, bigB);
        BigInteger x = computeX(saltHex, userName, password);
        BigInteger k = multiplier();
        BigInteger s = bigB.subtract(k.multiply(G.modPow(x, N))).mod(N).modPow(a.add(u.multiply(x)), N);
        key = hash(pad(s));
        m1 = hash(pad(bigA), pad(bigB), key);
        return hex(m1);
    }

    /** True when the server's proof M2 shows it derived the same key. */
    public boolean verifyServerProof(String m2Hex) {
        return m2Hex != null && m2Hex.equalsIgnoreCase(hex(hash(pad(bigA), m1, key)));
    }

    /** The session key both sides share after the exchange. */
    public byte[] getK() {
        return key;
    }

    // ---- SRP functions, shared with the server side ----

    public static BigInteger computeX(String saltHex, String userName, String password) {
        byte[] inner = hash((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        return new BigInteger(1, hash(new BigInteger(saltHex, 16).toByteArray(), inner));
    }

    public static BigInteger verifier(String saltHex, String userName, String password) {
        return G.modPow(computeX(saltHex, userName, password), N);
    }

    public static BigInteger multiplier() {
        return hashNumbers(N, G);
    }

    public static BigInteger hashNumbers(BigInteger first, BigInteger second) {
        return new BigInteger(1, hash(pad(first), pad(second)));
    }

    /** A number as a byte array of N's length. */
    public static byte[] pad(BigInteger value) {
        byte[] raw = value.toByteArray();
        int length = (N.bitLength() + 7) / 8;
        byte[] out = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
        return out;
    }

    public static byte[] hash(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
