package login;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's answer to a successful login: session settings, upgrade notice and branding.
 */
public class LoginResponse {
    private final Map<String, String> values;

    public LoginResponse(Map<String, String> values) {
        this.values = values == null ? new LinkedHashMap<String, String>() : values;
    }

    private String s(String key) {
        return values.get(key);
    }

    private long l(String key, long def) {
        try {
            return Long.parseLong(values.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    public String value(String key) {
        return s(key);
    }

    public String loginInfo() {
        return s("loginInfo");
    }

    public String userName() {
        return s("user");
    }

    public String serverName() {
        return s("serverName");
    }

    public long heartbeatInterval() {
        return l("heartbeatInterval", 30000);
    }

    public long heartbeatTimeout() {
        return l("heartbeatTimeout", 60000);
    }

    public boolean reconnectAllowed() {
        return "1".equals(s("reconnect")) || "true".equals(s("reconnect"));
    }

    public String waterMark() {
        return s("waterMark");
    }

    public String upgradeType() {
        return s("upgradeType");
    }

    public String upgradeMessage() {
        return s("upgradeMessage");
    }

    public String upgradeUrl() {
        return s("upgradeUrl");
    }

    public boolean readOnly() {
        return "1".equals(s("readOnly")) || "true".equals(s("readOnly"));
    }

    public long snapshotRefreshTimeout() {
        return l("snapshotRefreshTimeout", 0);
    }

    public long refreshTimeout() {
        return l("refreshTimeout", 0);
    }

    public String shortName() {
        return s("shortName");
    }

    public String name() {
        return s("name");
    }

    public String logoUrl() {
        return s("logoUrl");
    }

    /** The features the session allows, comma-separated. */
    public String features() {
        return s("features");
    }

    /** Seconds of inactivity after which the server ends the session; 0 when it never does. */
    public int getServerTimeout() {
        return (int) l("serverTimeout", 0);
    }

    @Override
    public String toString() {
        return "LoginResponse" + values;
    }
}
