package AlvoVik;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The authenticator instance's settings, kept in the app's private preferences: the live and the
 * paper instance each have their own file.
 */
public class PreferenceStore {
    private static Context s_context;

    private SharedPreferences m_prefs;
    private Context m_context;
    private IbKeyAccessor m_accessor;

    public static void setContext(Context context) {
        s_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static PreferenceStore forInstance(boolean paper) {
        PreferenceStore store = new PreferenceStore();
        store.m_context = s_context;
        store.m_prefs = s_context.getSharedPreferences(paper ? "ibkey_paper" : "ibkey", Context.MODE_PRIVATE);
        return store;
    }

    public PreferenceStore() {
    }

    /**
     * Binds a new store to the current instance's settings; the accessor is kept for logging.
     */
    public void load(IbKeyAccessor accessor) {
        m_accessor = accessor;
        m_prefs = SdkContext.current().getPreferences().m_prefs;
    }

    /** The store belongs to the running app (a new app object is a new process). */
    boolean isCurrent() {
        return m_context == s_context;
    }

    public String get(String key) {
        return m_prefs.getString(key, null);
    }

    public void put(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            m_prefs.edit().putString(key, value).apply();
        }
    }

    public Integer getInteger(String key) {
        String value = get(key);
        try {
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            if (m_accessor != null) {
                m_accessor.log("IBKey Prefs", 4, "not an integer: " + key);
            }
            return null;
        }
    }

    public void putInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    public boolean isSet(String key) {
        return m_prefs.contains(key);
    }

    public void remove(String key) {
        m_prefs.edit().remove(key).apply();
    }

    /** Forgets every setting of the instance. */
    public void clear() {
        m_prefs.edit().clear().apply();
    }
}
