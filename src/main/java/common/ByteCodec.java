package common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the Base64 that the server uses for binary values (feature keys, file contents).
 */
public class ByteCodec {

    public static byte[] decode(byte[] base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    public static String decode(String base64) {
        return base64 == null ? null : new String(decode(base64.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
    }
}
