package atws.shared.activity.config;

/**
 * Keys of the settings screen's entries and state.
 */
public final class ConfigKeys {
    /** The express (remembered) login entry. */
    public static final String EXPRESS_LOGIN_KEY = "EXPRESS_LOGIN";
    /** The entry that switches the settings on and off. */
    public static final String SETTINGS_ENABLED_KEY = "SETTINGS_ENABLED";
    /** The screen's saved state in its instance state. */
    public static final String STATE_KEY = "atws.config.state";

    private ConfigKeys() {
    }
}
