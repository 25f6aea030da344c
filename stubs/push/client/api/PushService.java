package push.client.api;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import push.client.api.subscribe.SubscribeCallback;
import push.client.api.subscribe.SubscriptionItem;

/**
 * Stand-in for the push service's client library (the service can't be had here): it registers a device and
 * gives it a token, and subscribes a registered device to its notifications topic, answering with a new
 * subscription id. Registrations are kept in memory while the process lives.
 */
public final class PushService {
    /** The status told before a subscription is answered: the service is ready. */
    public static final int READY = 1;

    private static final Map<String, String> s_tokens = new ConcurrentHashMap<>();
    private static final AtomicInteger s_subscriptions = new AtomicInteger();

    private PushService() {
    }

    /** Registers the device (again); returns its new token. */
    public static String register(String deviceId) {
        String token = UUID.randomUUID().toString();
        s_tokens.put(token, deviceId);
        return token;
    }

    /** Subscribes the device of the token; an unknown token is refused. */
    public static void subscribe(String token, SubscribeCallback callback) {
        if (token == null || !s_tokens.containsKey(token)) {
            callback.onError("push: device not registered");
            return;
        }
        callback.onStatus(READY);
        callback.onSuccess(s_subscriptions.incrementAndGet(), Collections.singletonList(new SubscriptionItem("FYI")));
    }
}
