package config;

import app.control.Control;

/**
 * Build-level configuration of the app.
 */
public class AppConfig {
    public static boolean isDemoMode() {
        return Control.isDemoMode();
    }

    /** Whether the build carries a partner's branding. */
    public static boolean isRebranded() {
        return Control.isWhiteLabel();
    }
}
