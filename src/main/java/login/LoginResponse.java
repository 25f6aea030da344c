/*
 * Wraps the string map of a login reply and reads typed settings out of it by fixed keys. A
 * missing key gives null for text, false for a flag and a default for a number, so callers can
 * read any setting without checking for it first.
 */
package login;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's answer to a successful login: session settings, upgrade notice and branding.
 */
public class LoginResponse {
    private final Map<String, String> values;

    public LoginResponse(Map<String, String> values) {
        // A null map becomes empty, so every getter can call values.get without a null check.
        this.values = values == null ? new LinkedHashMap<String, String>() : values;
    }

    private String string(String key) {
        return values.get(key);
    }

    /**
     * Any parse failure returns def, and so does a missing key, since parseLong(null) throws;
     * heartbeatInterval, for example, is 30000 both for no value and for "abc".
     */
    private long longValue(String key, long def) {
        try {
            return Long.parseLong(values.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Reads keys that have no getter of their own.
     */
    public String value(String key) {
        return string(key);
    }

    public String loginInfo() {
        return string("loginInfo");
    }

    public String userName() {
        return string("user");
    }

    public String serverName() {
        return string("serverName");
    }

    public long heartbeatInterval() {
        return longValue("heartbeatInterval", 30000);
    }

    public long heartbeatTimeout() {
        return longValue("heartbeatTimeout", 60000);
    }

    public boolean reconnectAllowed() {
        // Only exactly "1" or "true" count, so "TRUE", "yes" or a missing value give false;
        // readOnly works the same way.
        return "1".equals(string("reconnect")) || "true".equals(string("reconnect"));
    }

    public String waterMark() {
        return string("waterMark");
    }

    public String upgradeType() {
        return string("upgradeType");
    }

    public String upgradeMessage() {
        return string("upgradeMessage");
    }

    public String upgradeUrl() {
        return string("upgradeUrl");
    }

    public boolean readOnly() {
        return "1".equals(string("readOnly")) || "true".equals(string("readOnly"));
    }

    public long snapshotRefreshTimeout() {
        return longValue("snapshotRefreshTimeout", 0);
    }

    public long refreshTimeout() {
        return longValue("refreshTimeout", 0);
    }

    public String shortName() {
        return string("shortName");
    }

    public String name() {
        return string("name");
    }

    public String logoUrl() {
        return string("logoUrl");
    }

    /** The features the session allows, comma-separated. */
    public String features() {
        return string("features");
    }

    /** Seconds of inactivity after which the server ends the session; 0 when it never does. */
    public int getServerTimeout() {
        return (int) longValue("serverTimeout", 0);
    }

    @Override
    public String toString() {
        return "LoginResponse" + values;
    }
}
