package atws.activity.base;

/**
 * A fragment whose subscription is the parent of its child fragments' subscriptions.
 */
public interface SubscriptionHost extends SubscriptionProvider {
}
