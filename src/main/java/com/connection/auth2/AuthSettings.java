package com.connection.auth2;

/**
 * Auth logging settings.
 */
public class AuthSettings {
    /** Whether user names may appear in logs unmasked. */
    public static boolean allowUserInLogs() {
        return AuthDebug.isEnabled();
    }
}
