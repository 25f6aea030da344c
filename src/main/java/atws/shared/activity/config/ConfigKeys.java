package atws.shared.activity.config;

/**
 * Keys of the settings screen's entries and state.
 */
public final class ConfigKeys {
    /** The express (remembered) login entry. */
    public static final String EXPRESS_LOGIN_KEY = "EXPRESS_LOGIN";
    /** The same entry, as ConfigLogic.getConfigPreference finds it: its state is UserSettings.isEnabled, express login. */
    public static final String SETTINGS_ENABLED_KEY = EXPRESS_LOGIN_KEY;
    /** The screen's saved state in its instance state. */
    public static final String STATE_KEY = "atws.config.state";

    private ConfigKeys() {
    }
}
