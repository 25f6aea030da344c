package config;

/**
 * An account configuration the user entered on the login screen or in the demo mail dialog.
 */
public class ServerConfig {
    private final String username;
    private final String password;
    private final Boolean gdprEmailAllowed;
    private boolean readOnly;
    private String version;

    public ServerConfig(String username, String password, Boolean gdprEmailAllowed) {
        this.username = username;
        this.password = password;
        this.gdprEmailAllowed = gdprEmailAllowed;
    }

    public ServerConfig(String username, String password, boolean readOnly) {
        this(username, password, (Boolean) null);
        this.readOnly = readOnly;
    }

    public String getUsername() {
        return username;
    }

    /** The demo account is reached by email. */
    public String getEmail() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isGdprEmailAllowed() {
        return gdprEmailAllowed != null && gdprEmailAllowed;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** Server version the configuration was made with. */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
