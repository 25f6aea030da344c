package atws.shared.ibpush.client;

import utils.AppLog;

import app.control.Control;
import atws.shared.bulletins.BulletinsListener;
import atws.shared.persistent.PersistentSettings;
import push.client.api.PushService;
import push.client.api.subscribe.SubscribeCallback;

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

    /** Registers this device with the push service; the token it gives is kept. */
    public void register() {
        setToken(PushService.register(Control.getInstance().getDeviceId()));
    }

    /** Subscribes this device to its notifications. */
    public void subscribe(SubscribeCallback callback) {
        PushService.subscribe(PersistentSettings.instance.getString("PUSH_TOKEN", null), callback);
    }
}
