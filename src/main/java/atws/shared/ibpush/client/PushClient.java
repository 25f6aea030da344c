package atws.shared.ibpush.client;

import utils.AppLog;

import atws.shared.bulletins.BulletinsListener;
import atws.shared.persistent.PersistentSettings;

/**
 * This device's registration with the push service: registered once the service gave it a token.
 */
public class PushClient {

    private static final PushClient s_instance = new PushClient();

    public static PushClient instance() {
        return s_instance;
    }

    public boolean isRegistered() {
        return PersistentSettings.instance != null && AppLog.isNotEmpty(PersistentSettings.instance.getString("PUSH_TOKEN", null));
    }

    public void setToken(String token) {
        PersistentSettings.instance.putString("PUSH_TOKEN", token);
        BulletinsListener.notifyCurrent(BulletinsListener::onTwsPushUpdated);
    }
}
