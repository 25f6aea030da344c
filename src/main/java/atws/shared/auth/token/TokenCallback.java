package atws.shared.auth.token;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.SessionToken;

import java.util.List;

import credentials.LoginCredentials;

/**
 * Receives the credentials a login form produced. The form fills user name, password and mode;
 * credentials() builds them; deliver() gets them. A wrapping callback passes fail() on to the one
 * it wraps.
 */
public abstract class TokenCallback {
    /** A callback that wraps nothing. */
    public abstract static class TokenCallbackListener extends TokenCallback {
    }

    private final TokenCallback listener;
    private String username;
    private String password;
    private boolean paperMode;
    private List<SessionToken> tokens;

    public TokenCallback() {
        this(null);
    }

    public TokenCallback(TokenCallback listener) {
        this.listener = listener;
    }

    public abstract void deliver(LoginCredentials credentials);

    /** The login could not be made from the form. */
    public void fail() {
        if (listener != null) {
            listener.fail();
        }
    }

    /** Stored tokens to log in with instead of user name and password; null when none. */
    public List<SessionToken> getTokens() {
        return tokens;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPaperMode(boolean paperMode) {
        this.paperMode = paperMode;
    }

    public String getUsername() {
        return username;
    }

    public boolean isPaperMode() {
        return paperMode;
    }

    /** The credentials the form describes. */
    public LoginCredentials credentials() {
        AuthHandler handler = null;
        if (tokens != null && !tokens.isEmpty()) {
            handler = new AuthHandler();
            for (SessionToken t : tokens) {
                handler.add(t);
            }
        }
        LoginCredentials c = new LoginCredentials(username, password, handler, false);
        c.setPaperTrading(paperMode);
        return c;
    }
}
