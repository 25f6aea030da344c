package atws.shared.app;

import utils.AppLog;

import app.control.Control;
import atws.app.AppInstance;
import atws.shared.auth.token.AuthController;
import atws.shared.auth.token.TokenAuth;
import atws.shared.auth.token.TokenCallback;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentStorage;
import com.connection.auth2.AuthCallback;
import com.connection.auth2.SessionToken;
import com.connection.auth2.TokenStore;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionSettings;
import com.connection.connect.ConnectionType;
import credentials.LoginCredentials;
import login.params.LoginParameters;

/**
 * The session's login settings: how the user logged in (password, token), the auto-logout timeout choices, the
 * stored session token, and the requests that start or end a login.
 */
public class AppSettings {

    private static final AppSettings s_instance = new AppSettings();

    /** The features the session allows (the app's login features). */
    public static AppHolder getFeatures() {
        return AppHolder.instance();
    }

    public static AppSettings instance() {
        return s_instance;
    }

    private static PersistentSettings settings() {
        return PersistentSettings.instance;
    }

    private static LoginCredentials credentials() {
        return AppInstance.instance() != null ? AppInstance.instance().getCredentials() : null;
    }

    /** Auto logout is off for this user. */
    public boolean isDisabled() {
        return settings().getBoolean("AUTO_LOGOUT_DISABLED", false);
    }

    /** A logout timeout applies while in the background. */
    public boolean hasTimeout() {
        return settings().getBoolean("AUTO_LOGOUT_TIMEOUT", true);
    }

    /** The connection must not be dropped while in the background. */
    public boolean isDropBlocked() {
        return settings().getBoolean("DROP_BLOCKED", false);
    }

    public boolean isTokenLogin() {
        return AppInstance.instance() != null && AppInstance.instance().isTokenLogin();
    }

    public boolean isTokenRegistered() {
        return TokenStore.hasToken();
    }

    public boolean isReadOnlyAuthAllowed() {
        return AppHolder.instance().isReadOnlyAccessAllowed();
    }

    public boolean isBypass2FactorUseRo() {
        return settings().getBoolean("BYPASS_2FA_USE_RO", false);
    }

    public boolean homePageAllowed() {
        return settings().getBoolean("HOMEPAGE_ALLOWED", true);
    }

    /** The app is initialized and its settings are loaded. */
    public boolean isReady() {
        return AppInstance.instance() != null && AppInstance.instance().isInitialized();
    }

    public String getLoginType() {
        LoginCredentials c = credentials();
        return c == null ? "none" : c.isReadOnly() ? "ro" : c.getAuthHandler() != null ? "token" : "password";
    }

    public PersistentStorage getStore() {
        return AppHolder.instance().getStorage();
    }

    public TokenStore getTokenStore() {
        return TokenStore.getInstance();
    }

    /** The remembered token that logs the saved user in again (after fingerprint or PIN), or null. */
    public SessionToken getSessionKey() {
        return TokenStore.getInstance().rememberedToken();
    }

    public AuthController authController() {
        return AuthController.instance();
    }

    public TokenAuth tstController() {
        return TokenAuth.current();
    }

    public LoginParameters getLoginParameters() {
        ConnectionType type = ConnectionType.PRIMARY;
        return new LoginParameters(credentials(), ConnectionSettings.get(type), 60000L);
    }

    /** Answers a token prompt with the stored session token (empty when none is stored). */
    public void authenticate(AuthCallback callback) {
        callback.onTokenResult(AuthController.instance().storedProcessors());
    }

    /** The callback builds the credentials from what the user entered; the login starts with them. */
    public void requestLogin(TokenCallback callback) {
        callback.deliver(callback.credentials());
    }

    /** Re-establishes the session on a new connection (after the background drop). */
    public void send(Connection restore) {
        AppLog.log("AppSettings.send(" + restore + ")", true);
        Control.getInstance().reconnect("restore", AutoLogout.consumeTokenFlag());
    }

    public void logout(boolean interactive) {
        AppLog.log("AppSettings.logout(interactive=" + interactive + ")", true);
        AppHolder.instance().getSession().logout();
    }

    public static boolean isReconnectSupported() {
        return TokenStore.hasToken();
    }

    /** A list of servers to pick the nearest from: this build has none, so logins go to the server set. */
    public static boolean nearestServerAvailable() {
        return false;
    }

    /** A secure connection to the nearest server, which needs that server. */
    public static boolean secureConnectAvailable() {
        return nearestServerAvailable();
    }

    /** The code the server uses for a theme setting ("0" light, "1" dark). */
    public static String themeCode(String theme) {
        return "1".equals(theme) ? "dark" : "light";
    }
}
