package messages;

import java.security.SecureRandom;

/**
 * Helpers shared by the message senders.
 */
public class MessageSupport {
    /**
     * When set, decrypted payloads may be written to the log in full.
     */
    public static boolean showDecrypted = false;

    private static final SecureRandom s_random = new SecureRandom();

    /**
     * A random 16-hex-digit id for a new session of a message exchange.
     */
    public static String generateSessionId() {
        return String.format("%016x", s_random.nextLong());
    }
}
