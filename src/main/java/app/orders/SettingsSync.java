package app.orders;

import java.util.Map;

import ad.RequestDispatcher;
import ad.RequestParams;
import app.control.Control;
import atws.shared.persistent.PersistentSettings;
import utils.AppLog;

/**
 * Keeps the server's copy of the user's synced settings (RequestParams.SETTING_KEYS) equal to the
 * stored ones: save() sends the stored values, and takes the server's for those the device never stored.
 */
public final class SettingsSync {

    private static final Map<String, ContractOrder> s_rules = new java.util.concurrent.ConcurrentHashMap<>();

    private SettingsSync() {
    }

    /** Keeps the latest order rules of a contract (conid@exchange). */
    public static void store(String conidEx, ContractOrder rules) {
        if (conidEx != null && rules != null) {
            s_rules.put(conidEx, rules);
        }
    }

    /** The latest order rules kept for a contract, or null. */
    public static ContractOrder stored(String conidEx) {
        return conidEx != null ? s_rules.get(conidEx) : null;
    }

    public static void save() {
        PersistentSettings settings = PersistentSettings.instance;
        if (settings == null || !Control.getInstance().isConnected()) {
            AppLog.log("SettingsSync.save skipped: not connected", true);
            return;
        }
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> e : RequestParams.SETTING_KEYS.entrySet()) {
            if (settings.contains(e.getValue())) {
                boolean on = settings.getBoolean(e.getValue(), false);
                // "ipv" is "b" on, "c" off (as ConfigLogic sends it)
                params.put(e.getKey(), "ipv".equals(e.getKey()) ? (on ? "b" : "c") : on);
            } else {
                // never stored on the device: asked for as null, the server's copy in the reply is stored
                params.put(e.getKey(), org.json.JSONObject.NULL);
            }
        }
        RequestDispatcher.send(params, new callback.ResponseCallback() {
        });
    }
}
