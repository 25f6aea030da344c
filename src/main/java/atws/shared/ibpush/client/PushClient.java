package atws.shared.ibpush.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import utils.AppLog;

import app.control.Control;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import atws.shared.app.AppHolder;
import atws.shared.bulletins.BulletinsListener;
import atws.shared.ibpush.manager.PushManager;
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
        setToken(PushService.register(Control.getInstance().getDeviceId(), this::onMessage));
    }

    /** Registers this device when the user lets the app use push notifications and it is not registered yet. */
    public void registerIfEnabled() {
        if (PushManager.instance().isEnabled() && !isRegistered()) {
            register();
        }
    }

    /**
     * A message pushed to this device: the authenticator's pushed authentication (its address) opens the challenge
     * screen, a payment with the card at a merchant opens its pre-authorisation.
     */
    private void onMessage(Map<String, String> message) {
        Context context = AppHolder.instance().getContext();
        Intent intent;
        if (message.containsKey("seamless_url")) {
            intent = new Intent(context, IbKeyChallengeActivitySingleInstance.class).putExtra("atws.auth.seamless.auth_url", message.get("seamless_url"))
                    .putExtra("atws.auth.seamless.notification_time", System.currentTimeMillis());
        } else if (message.containsKey("prn")) {
            intent = IbKeyCardPreAuthActivity.pushedPaymentIntent(context, message.get("prn"), message.get("merchant"), message.get("amount"),
                    message.get("transaction_code"));
        } else {
            AppLog.log("PushClient: message not for the authenticator: " + message.keySet(), true);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }

    /** Subscribes this device to its notifications. */
    public void subscribe(SubscribeCallback callback) {
        PushService.subscribe(PersistentSettings.instance.getString("PUSH_TOKEN", null), callback);
    }
}
