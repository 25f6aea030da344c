package atws.shared.auth.token;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.TokenStore;

/**
 * Access to the tokens stored on the device for token logins.
 */
public class AuthController {
    private static final AuthController INSTANCE = new AuthController();

    public static AuthController instance() {
        return INSTANCE;
    }

    /** The stored tokens, locked until the user confirms with fingerprint or PIN. */
    public AuthHandler storedProcessors() {
        return AuthHandler.stored();
    }

    public void forget() {
        TokenStore.getInstance().forget();
    }
}
