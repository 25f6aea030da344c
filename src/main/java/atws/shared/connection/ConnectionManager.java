package atws.shared.connection;

import app.control.Control;
import atws.app.AppInstance;
import atws.shared.app.DemoEmailState;
import atws.shared.app.LaunchTracker;
import atws.shared.app.UserSettings;
import atws.shared.persistent.UserPersistentStorage;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionSettings;
import com.connection.connect.ConnectionType;
import credentials.LoginCredentials;

/**
 * The login screens' view of the server connection: connect with credentials, the state of the connection and the
 * session, the demo e-mails' states and the paper/live trading mode.
 */
public class ConnectionManager {

    /** The trading mode the login screen offers: live or paper. */
    public static class TradingModes {
        private volatile boolean m_paperTrading;

        public boolean isPaperTrading() { return m_paperTrading; }
        public void setPaperTrading(boolean paperTrading) { m_paperTrading = paperTrading; }
    }

    /** The demo accounts' e-mails: whether each is new, as the server told it. */
    public static class AccountManager {
        private final TradingModes m_tradingModes = new TradingModes();

        public TradingModes getTradingModes() { return m_tradingModes; }

        /** The e-mail's state in the demo mail state the server sent (LoginSubscription's); null before it came. */
        public LaunchTracker.LaunchStatus getStatus(String username) {
            DemoEmailState.Status s = AppInstance.instance().getLoginSubscription().getDemoEmailStatus(username);
            return s != null ? LaunchTracker.LaunchStatus.valueOf(s.name()) : null;
        }
    }

    private final AccountManager m_accountManager = new AccountManager();
    private final UserSettings m_settings = new UserSettings();

    public AccountManager getAccountManager() {
        return m_accountManager;
    }

    /** The logged-in user's settings (not stored while no user is logged in). */
    public UserSettings getSettings() {
        UserPersistentStorage user = UserPersistentStorage.instance();
        return user != null ? user : m_settings;
    }

    public void connect(LoginCredentials credentials, ConnectionType type) {
        AppInstance.instance().connect(credentials, type);
    }

    public boolean isConnected() {
        Connection c = Control.getInstance().getConnection();
        return c != null && c.isConnected();
    }

    public boolean isLoggedIn() {
        return Control.getInstance().isLoggedIn();
    }

    /** Logged in, and the app's own session (not a demo) runs. */
    public boolean isSessionActive() {
        return isLoggedIn() && AppInstance.instance().getCredentials() != LoginCredentials.DEMO;
    }

    public ConnectionSettings getServerConfig(ConnectionType type) {
        return ConnectionSettings.get(type);
    }

    public ConnectionParams getParams(ConnectionType type) {
        return ConnectionParams.of(type, false);
    }

    /** Closes the server connection; the session may be restored on it later. */
    public void close() {
        Control.getInstance().disconnect("connection dropped", true);
    }
}
