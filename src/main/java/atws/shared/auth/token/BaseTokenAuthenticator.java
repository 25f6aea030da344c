/*
 * Provides the shared plumbing for token authenticators: access to the app-wide singletons,
 * logging, a guarded login entry point, and a way to produce a signed token. Subclasses supply the
 * pc value, the log tag, the login steps and the failure handling. onLogin runs doLogin only once
 * the app settings are ready, and every failure on that path ends in onAuthFailed. produceToken
 * reports its outcome through a TokenCallback, so a caller must pass one in and then wait for
 * exactly one of its two methods to fire.
 */
package atws.shared.auth.token;

import android.app.Activity;

import utils.DebugLogger;

import atws.shared.app.AppSettings;
import atws.shared.app.DeviceInfo;
import atws.activity.base.ActivityTracker;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentStorage;

import com.connection.auth2.AuthHelper;
import com.connection.auth2.HttpTransport;
import com.connection.auth2.KeyUtils;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.SessionToken;
import com.connection.auth2.TokenType;
import com.connection.connect.ConnectionParams;
import com.connection.util.HexParser;

import app.control.Control;

import credentials.LoginCredentials;

/**
 * Basic fields and methods for all digitally signed fingerprint related classes.
 */
public abstract class BaseTokenAuthenticator {

    /**
     * getLogTag() is called here during base-class construction, before any subclass field is
     * assigned, so an implementation must not depend on instance fields.
     */
    private final DebugLogger logger = new DebugLogger(getLogTag());

    /**
     * produceToken invokes one of these synchronously on the calling thread. An error is delivered
     * as a plain message rather than as an exception.
     */
    public interface TokenCallback {
        void onTokenProduced(HexParser produced, HexParser src, TokenType type);

        void onTokenError(String error);
    }

    protected static Control getSettings() {
        return Control.getInstance();
    }

    protected static PersistentStorage getPersistentStorage() {
        return AppHolder.instance().getStorage();
    }

    protected static AppSettings getApplication() {
        return AppSettings.instance();
    }

    protected static Activity getActivity() {
        return ActivityTracker.currentActivity();
    }

    protected void log(String msg) {
        // Whether the message also goes to the secondary log follows isLoggingEnabled(), unlike
        // the two-argument overload, where the caller decides.
        logger.log(msg, isLoggingEnabled());
    }

    protected void log(String msg, boolean toSecondary) {
        logger.log(msg, toSecondary);
    }

    protected DebugLogger getLogger() {
        return logger;
    }

    protected AuthController getController() {
        return getApplication().authController();
    }

    protected abstract String getPc();

    protected abstract String getLogTag();

    protected boolean isLoggingEnabled() {
        return AuthHelper.isLogEnabled() || DeviceInfo.isSimulatorActive();
    }

    protected boolean isNotBlocked(LoginCredentials ls) {
        // The cast selects the ConnectionParams overload of isBlocked, so both overloads are
        // checked, and the result is true only when neither reports the credentials as blocked.
        return !(LoginCredentials.isBlocked((ConnectionParams) ls) || LoginCredentials.isBlocked(ls));
    }

    public void onLogin(HttpTransport transport) {
        // If the app is not ready, the login fails at once without calling doLogin. Any Throwable
        // from doLogin, Errors included, is logged and turned into onAuthFailed, so the caller
        // never sees an exception.
        if (AppSettings.instance().isReady()) {
            try {
                doLogin(transport);
            } catch (Throwable e) {
                getLogger().err("onLogin: failed to access", e);
                onAuthFailed();
            }
        } else {
            onAuthFailed();
        }
    }

    protected abstract void doLogin(HttpTransport transport);

    protected abstract void onAuthFailed();

    public void reset() {
        // resets the state by failing the current authentication
        onAuthFailed();
    }

    protected void produceTokenFromPc(String pc, TokenCallback callback, TokenType tokenType) {
        // pc is parsed as a base-10 number. For example, "42" yields the value 42, and a parse
        // failure carries a message that includes the original pc text.
        produceToken(KeyUtils.parseBigInteger(pc, 10, "Failed to parse pc:" + pc), callback, tokenType);
    }

    protected void produceToken(HexParser src, TokenCallback callback, TokenType tokenType) {
        SessionToken st = AuthHelper.sessionToken();
        // The session id is built only to test that a session token with a non-null message
        // exists. Without one, the callback gets an error and no token is produced.
        String sessionId = st != null && st.toMessage() != null ? st.toMessage().toString(16) : null;
        if (sessionId != null) {
            final HexParser produced;
            try {
                // The token is computed from getPc() and the token type. src is not used here; it
                // is handed to the callback unchanged next to the result.
                produced = AuthHelper.produceToken(getPc(), tokenType);
            } catch (IllegalStateException e) {
                // Only IllegalStateException is turned into a callback error. Any other exception
                // from AuthHelper.produceToken propagates to the caller.
                callback.onTokenError(e.getMessage());
                return;
            }
            callback.onTokenProduced(produced, src, tokenType);
        } else {
            callback.onTokenError("Token produce requested while authorization data is missing!");
        }
    }

    /**
     * Leading zero bytes are stripped from both byte arrays before combining, and the arguments go
     * to SessionCoding.combine in the order src, then pc. pc is logged only when AuthHelper
     * logging is on.
     */
    protected static byte[] combineKeys(HexParser src, HexParser pc, DebugLogger logger) {
        byte[] srcData = KeyUtils.stripLeadingZero(src.toByteArray());
        byte[] pcData = KeyUtils.stripLeadingZero(pc.toByteArray());
        if (AuthHelper.isLogEnabled()) {
            logger.log("pc:" + pc.toString(16));
        }
        return SessionCoding.combine(srcData, pcData);
    }
}
