package atws.shared.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One user's own settings on this device (SharedPreferences per user): whether the user is new here, and express
 * login (logging in again without the password).
 */
public class UserSettings {

    /** The client id of a user that has none yet. */
    public static final Integer NO_CLIENT_ID = -1;

    protected final SharedPreferences m_prefs;

    /** Settings that are not stored (no user logged in). */
    public UserSettings() {
        m_prefs = null;
    }

    public UserSettings(Context context, String user) {
        m_prefs = context.getSharedPreferences("user_" + Integer.toHexString(user.toLowerCase().hashCode()), Context.MODE_PRIVATE);
    }

    protected boolean bool(String key, boolean def) {
        return m_prefs != null ? m_prefs.getBoolean(key, def) : def;
    }

    protected void setBool(String key, boolean value) {
        if (m_prefs != null) {
            m_prefs.edit().putBoolean(key, value).apply();
        }
    }

    protected String str(String key, String def) {
        return m_prefs != null ? m_prefs.getString(key, def) : def;
    }

    protected void setStr(String key, String value) {
        if (m_prefs != null) {
            m_prefs.edit().putString(key, value).apply();
        }
    }

    public boolean isNewUser() {
        return bool("NEW_USER", true);
    }

    public void resetNewUser() {
        setBool("NEW_USER", false);
    }

    /** Express login is on. */
    public boolean isEnabled() {
        return bool("EXPRESS_LOGIN", false);
    }

    public void setEnabled(boolean enabled) {
        setBool("EXPRESS_LOGIN", enabled);
    }

    public void disableExpressLogin() {
        setEnabled(false);
    }
}
