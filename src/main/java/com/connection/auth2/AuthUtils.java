package com.connection.auth2;

/**
 * Login helpers shared by the login flow.
 */
public class AuthUtils {
    private static volatile String s_selectedDevice;

    public static boolean isExtendedLogging() {
        return AuthDebug.isEnabled();
    }

    /** Forgets the device chosen in a second-factor selection. */
    public static void resetSecondFactorSelection() {
        s_selectedDevice = null;
    }
}
