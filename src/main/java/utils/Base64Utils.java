package utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for values kept in the app's settings.
 */
public class Base64Utils {

    /** The data as Base64 text bytes (no line breaks). */
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** The Base64 text decoded, read as UTF-8 text. */
    public static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }
}
