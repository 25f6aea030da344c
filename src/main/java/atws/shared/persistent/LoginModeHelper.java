package atws.shared.persistent;

/**
 * The login screen's mode, a setting: user name (0), e-mail (1) or a name that is not an e-mail (2); whether the
 * e-mail login asks for a password; whether the demo is offered.
 */
public class LoginModeHelper {

    public static final int USERNAME = 0;
    public static final int EMAIL = 1;
    public static final int NON_EMAIL = 2;

    private static PersistentSettings settings() {
        return PersistentSettings.instance;
    }

    public static boolean isEmailMode() {
        return settings().getLoginMode() == EMAIL;
    }

    public static boolean isNonEmailMode() {
        return settings().getLoginMode() == NON_EMAIL;
    }

    public static boolean isPasswordMode() {
        return settings().getBoolean("LOGIN_PASSWORD_MODE", true);
    }

    public static boolean isDemoAllowed() {
        return settings().getBoolean("DEMO_ALLOWED", true);
    }
}
