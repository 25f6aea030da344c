package app.orders;

import java.util.Map;

import params.RequestDispatcher;
import params.RequestParams;
import app.control.Control;
import atws.shared.persistent.PersistentSettings;
import utils.AppLog;

/**
 * The user's synced settings (RequestParams.SETTING_KEYS), kept per user at the server and once on the device:
 * load() at login asks for the user's kept values, which the reply stores (RequestDispatcher); save() sends the
 * stored values, and takes the server's for those the device never stored.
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

    /** At login: asks for each key (sent as null), so the device stores the user's values and no kept copy changes. */
    public static void load() {
        send(true);
    }

    public static void save() {
        send(false);
    }

    private static void send(boolean ask) {
        PersistentSettings settings = PersistentSettings.instance;
        if (settings == null || !Control.getInstance().isConnected()) {
            AppLog.log("SettingsSync.save skipped: not connected", true);
            return;
        }
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> e : RequestParams.SETTING_KEYS.entrySet()) {
            if (!ask && settings.contains(e.getValue())) {
                boolean on = settings.getBoolean(e.getValue(), false);
                // "ipv" is "b" on, "c" off (as ConfigLogic sends it)
                params.put(e.getKey(), "ipv".equals(e.getKey()) ? (on ? "b" : "c") : on);
            } else {
                // asked for, or never stored on the device: sent as null, the server's copy in the reply is stored
                params.put(e.getKey(), org.json.JSONObject.NULL);
            }
        }
        RequestDispatcher.send(params, new callback.ResponseCallback() {
        });
    }
}
