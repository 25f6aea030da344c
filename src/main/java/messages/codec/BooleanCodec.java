package messages.codec;

/**
 * Booleans on the wire: "1" for true, "0" for false. Decoding also takes "true"/"Y".
 */
public class BooleanCodec {
    public static String encode(boolean value) {
        return value ? "1" : "0";
    }

    public static Boolean decode(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        return "1".equals(text) || "true".equalsIgnoreCase(text) || "Y".equalsIgnoreCase(text);
    }
}
