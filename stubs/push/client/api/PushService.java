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
 * subscription id. A server's message sent to a device's token reaches the listener the device registered with.
 * Registrations are kept in memory while the process lives.
 */
public final class PushService {
    /** The status told before a subscription is answered: the service is ready. */
    public static final int READY = 1;

    private static final Map<String, String> s_tokens = new ConcurrentHashMap<>();
    private static final Map<String, MessageListener> s_listeners = new ConcurrentHashMap<>();
    private static final AtomicInteger s_subscriptions = new AtomicInteger();

    /** Receives the messages pushed to the device: the message's fields. */
    public interface MessageListener {
        void onMessage(Map<String, String> message);
    }

    private PushService() {
    }

    /** Registers the device (again) with the listener of its messages; returns its new token. */
    public static String register(String deviceId, MessageListener listener) {
        String token = UUID.randomUUID().toString();
        s_tokens.put(token, deviceId);
        s_listeners.put(token, listener);
        return token;
    }

    /** A server sends the message to the device of the token; false for an unknown token. */
    public static boolean send(String token, Map<String, String> message) {
        MessageListener listener = token == null ? null : s_listeners.get(token);
        if (listener != null) {
            listener.onMessage(message);
        }
        return listener != null;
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
