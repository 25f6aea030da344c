package atws.shared.auth.token;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.SessionToken;

/**
 * Helpers for the token login.
 */
public class TokenAuthUtils {
    /** Copies the tokens usable without fingerprint or PIN (PST fallbacks). */
    public static void copyFallbacks(AuthHandler from, AuthHandler to) {
        if (from == null || to == null) {
            return;
        }
        for (SessionToken t : from.tokens()) {
            if (!t.getType().isTst()) {
                to.add(t);
            }
        }
    }
}
