package atws.activity.login;

/**
 * A screen of the login's authentication step; the login tells it when authentication passed.
 */
public interface AuthenticatingActivity {
    void onAuthenticationOk();

    /** Whether the screen was opened from the login screen (and returns to it after login). */
    boolean fromLoginActivity();
}
