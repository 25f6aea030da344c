package atws.shared.persistent;

import com.connection.auth2.TokenStore;

/**
 * The stored login token as the session sees it, and the flush of the settings before the process may be ended.
 */
public class PersistentStorage {

    private static final PersistentStorage s_instance = new PersistentStorage();

    public static PersistentStorage instance() {
        return s_instance;
    }

    public boolean hasToken() {
        return TokenStore.hasToken();
    }

    public TokenStore getTokenStore() {
        return TokenStore.getInstance();
    }

    /** The settings are written as they change; nothing is left to write. */
    public void flush() {
    }
}
