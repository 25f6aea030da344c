package com.connection.auth2;

import common.FeatureSetting;

/**
 * Switch for the auth flow's debug logging.
 */
public class AuthDebug {
    public static boolean isEnabled() {
        return FeatureSetting.isDebugLogging();
    }
}
