package push.client.api.subscribe;

import java.util.List;

/**
 * Stand-in for the push service client library's subscribe callback (see push.client.api.PushService): told the
 * subscription's status, then its id and topics, or an error.
 */
public interface SubscribeCallback {

    void onStatus(int subscriptionReadyStatus);

    void onError(String errorMessage);

    void onSuccess(int subscriptionId, List<SubscriptionItem> subs);
}
