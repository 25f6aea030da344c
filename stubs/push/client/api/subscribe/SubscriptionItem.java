package push.client.api.subscribe;

/**
 * Stand-in for the push service client library's subscription item: a topic the device receives.
 */
public class SubscriptionItem {
    private final String m_topic;

    public SubscriptionItem(String topic) {
        m_topic = topic;
    }

    public String getTopic() {
        return m_topic;
    }
}
