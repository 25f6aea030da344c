package atws.shared.fyi;

import atws.shared.persistent.PersistentSettings;

/**
 * The FYI notifications of the session: the key the server gave this device for them (empty when FYI is not set
 * up here).
 */
public class FyiController {

    private static final FyiController s_instance = new FyiController();

    public static FyiController instance() {
        return s_instance;
    }

    public String getKey() {
        return PersistentSettings.instance != null ? PersistentSettings.instance.getString("FYI_KEY", "") : "";
    }

    public void setKey(String key) {
        PersistentSettings.instance.putString("FYI_KEY", key);
    }
}
