package login.params;

import com.connection.auth2.AuthHandler;
import com.connection.connect.ConnectionSettings;

import credentials.LoginCredentials;
import login.UserCredentials;

/**
 * Parameters of the current login: its credentials, the connection it uses and the server's answer
 * values needed later (server name, timeout).
 */
public class LoginParameters {
    private LoginCredentials credentials;
    private final ConnectionSettings connectionSettings;
    private String serverName;
    private long timeout;

    public LoginParameters(LoginCredentials credentials, ConnectionSettings connectionSettings, long timeout) {
        this.credentials = credentials;
        this.connectionSettings = connectionSettings;
        this.timeout = timeout;
    }

    public LoginCredentials getCredentials() {
        return credentials;
    }

    public UserCredentials credentials() {
        return new UserCredentials(credentials != null ? credentials.getUsername() : null);
    }

    public ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Uses the unlocked tokens for the next login of the same user.
     * @return false when they carry no usable token
     */
    public boolean applyToken(AuthHandler auth) {
        if (auth == null || auth.token() == null || credentials == null) {
            return false;
        }
        LoginCredentials c = new LoginCredentials(credentials.getUsername(), "", auth, credentials.isPaidLogin());
        c.setPaperTrading(credentials.isPaperTrading());
        c.setReadOnly(credentials.isReadOnly());
        credentials = c;
        return true;
    }
}
