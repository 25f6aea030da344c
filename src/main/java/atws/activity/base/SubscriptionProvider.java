package atws.activity.base;

import atws.shared.activity.base.BaseSubscription;

/**
 * A fragment or activity whose subscription is the parent of its children's subscriptions.
 */
public interface SubscriptionProvider {
    BaseSubscription<?> getSubscription();
}
