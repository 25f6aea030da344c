package utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Text helpers of the code that handles user names and URLs: light scrambling of stored names, encoding,
 * masking of secrets, splitting and joining.
 */
public class CryptoUtils {
    private static final byte[] KEY = "q5Lz8wRk3Tn".getBytes(StandardCharsets.US_ASCII);

    /**
     * Scrambles bytes by XOR with a fixed ASCII key; applying it twice gives the bytes back. ASCII input stays
     * ASCII, so the result survives a round trip through UTF-8 text.
     */
    public static byte[] crypt(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ (KEY[i % KEY.length] & 0x1F));
        }
        return out;
    }

    /** The text scrambled (crypt) and Base64 encoded. */
    public static String encrypt(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(crypt(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The text as it goes into a URL (UTF-8, form encoding). */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** A number text as the server sent it, made plain for parsing: no blanks, a plain minus sign. */
    public static String process(String text) {
        return text == null ? null : text.replace('\u2212', '-').replace("\u00A0", "").trim();
    }

    public static String normalizeNumber(String text) {
        return process(text);
    }

    /**
     * A combo's legs ("Buy 1 ALPHA STK<br>Sell 1 BETA STK") as a ticket of this side trades them: a Sell ('S')
     * sells the legs the combo buys and buys those it sells.
     */
    public static String formatLegs(String legs, char side) {
        if (side != 'S') {
            return legs;
        }
        String[] rows = legs.split("<br>", -1);
        for (int i = 0; i < rows.length; i++) {
            rows[i] = rows[i].startsWith("Buy ") ? "Sell" + rows[i].substring(3) : rows[i].startsWith("Sell ") ? "Buy" + rows[i].substring(4) : rows[i];
        }
        return String.join("<br>", rows);
    }

    /** The map for the log: the prefix, then key=value pairs. */
    public static String formatMap(String prefix, java.util.Map<?, ?> map) {
        return prefix + map;
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            sb.append(p);
        }
        return sb.toString();
    }

    public static String replace(String text, String what, String with) {
        return text == null || AppLog.isEmpty(what) ? text : text.replace(what, with == null ? "" : with);
    }

    /** The text with every occurrence of the secret replaced by as many stars. */
    public static String protect(String text, String secret) {
        if (text == null || AppLog.isEmpty(secret)) {
            return text;
        }
        char[] stars = new char[secret.length()];
        Arrays.fill(stars, '*');
        return text.replace(secret, new String(stars));
    }

    /** The parts of the text between separators (an empty separator splits on blanks). */
    public static SplitResult split(String text, String separator) {
        SplitResult result = new SplitResult();
        if (text == null) {
            return result;
        }
        if (AppLog.isEmpty(separator)) {
            for (String s : text.trim().split("\\s+")) {
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
            return result;
        }
        int start = 0;
        int idx;
        while ((idx = text.indexOf(separator, start)) >= 0) {
            result.add(text.substring(start, idx));
            start = idx + separator.length();
        }
        result.add(text.substring(start));
        return result;
    }
}
