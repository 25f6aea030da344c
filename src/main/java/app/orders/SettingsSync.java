package app.orders;

import java.util.Map;

import ad.RequestDispatcher;
import ad.RequestParams;
import app.control.Control;
import atws.shared.persistent.PersistentSettings;
import utils.AppLog;

/**
 * Keeps the server's copy of the user's synced settings (RequestParams.SETTING_KEYS) equal to the
 * stored ones: save() sends the stored values.
 */
public final class SettingsSync {

    private SettingsSync() {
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
                params.put(e.getKey(), settings.getBoolean(e.getValue(), false));
            }
        }
        RequestDispatcher.send(params, new callback.ResponseCallback() {
        });
    }
}
