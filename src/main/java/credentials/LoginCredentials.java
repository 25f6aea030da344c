package credentials;

import com.connection.auth2.AuthHandler;
import com.connection.connect.ConnectionParams;
import com.ib.auth.UserToken;

import java.nio.charset.StandardCharsets;

import config.ServerConfig;

/**
 * What a login is made with: user name and password, or a stored token (AuthHandler), and the
 * login's flags (paper trading, read-only, remember me).
 */
public class LoginCredentials extends ConnectionParams {
    /** Sentinel for a login the user cancelled; compared by identity. */
    public static final LoginCredentials CANCELLED = new LoginCredentials(null, null, null, false);
    /** The demo account's login. */
    public static final LoginCredentials Demo = new LoginCredentials("demo", "demo", null, false);
    public static final LoginCredentials DEMO = Demo;

    private final String username;
    private final String password;
    private final AuthHandler authHandler;
    private boolean paidLogin;
    private boolean paperTrading;
    private boolean readOnly;
    private boolean rememberMe;
    private ServerConfig serverConfig;
    private UserToken userToken;

    public LoginCredentials(String username, String password, AuthHandler authHandler, boolean paidLogin) {
        super("", null, 0, false, true);
        this.username = username;
        this.password = password;
        this.authHandler = authHandler;
        this.paidLogin = paidLogin;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public AuthHandler getAuthHandler() {
        return authHandler;
    }

    /** The tokens of this login; never null. */
    public AuthHandler authProcessors() {
        return authHandler != null ? authHandler : new AuthHandler();
    }

    public boolean isPaidLogin() {
        return paidLogin;
    }

    public void setPaidLogin(Boolean paidLogin) {
        this.paidLogin = paidLogin != null && paidLogin;
    }

    public boolean isPaperTrading() {
        return paperTrading;
    }

    public void setPaperTrading(boolean paperTrading) {
        this.paperTrading = paperTrading;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        if (serverConfig != null) {
            readOnly = serverConfig.isReadOnly();
        }
    }

    public UserToken getUserToken() {
        return userToken;
    }

    public void setUserToken(UserToken userToken) {
        this.userToken = userToken;
        if (authHandler != null) {
            authHandler.setUserToken(userToken);
        }
    }

    public static boolean isCancelled(LoginCredentials c) {
        return c == CANCELLED;
    }

    /** No credentials, or the cancel sentinel. */
    public static boolean isUnset(LoginCredentials c) {
        return c == null || c == CANCELLED;
    }

    /** Neither a user name nor a token to log in with. */
    public static boolean isEmpty(LoginCredentials c) {
        return isUnset(c) || ((c.username == null || c.username.trim().isEmpty()) && c.authProcessors().isEmpty());
    }

    /** Connection parameters that may not be used for a login. */
    public static boolean isBlocked(ConnectionParams p) {
        return p == null;
    }

    /** Credentials that may not be used for a token login. */
    public static boolean isBlocked(LoginCredentials c) {
        return isUnset(c) || c == Demo;
    }

    public static boolean isValidEmail(String s) {
        return s != null && s.trim().length() > 2 && s.indexOf('@') > 0 && s.indexOf('@') < s.trim().length() - 1;
    }

    /** Characters allowed in an email-style user name. */
    public static boolean isAllowedChar(char c) {
        return c < 128 && (Character.isLetterOrDigit(c) || "@._-+".indexOf(c) >= 0);
    }

    /** Text allowed in a plain user name: letters and digits. */
    public static boolean isAllowedUsername(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 128 || !Character.isLetterOrDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /** User name hidden for logs and telemetry (reversible with decodeUser). */
    public static String encodeUser(String user) {
        return user == null ? null : java.util.Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeUser(String encoded) {
        try {
            return encoded == null ? null : new String(java.util.Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "LoginCredentials[user=" + (username == null ? "" : username.replaceAll(".(?=.{2})", "*")) + (authHandler != null ? ", " + authHandler : "")
                + (paperTrading ? ", paper" : "") + (readOnly ? ", ro" : "") + "]";
    }
}
