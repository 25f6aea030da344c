package atws.shared.auth.token;

/**
 * Defaults of the token (remember me) login.
 */
public class TokenDefaults {
    /** Idle minutes after which a token session logs out when the user set no timeout. */
    public static final long DEFAULT_TIMEOUT_MINUTES = 15;
}
