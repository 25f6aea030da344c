package atws.shared.activity.base;

/**
 * Events a subscription sends to the fragment that shows its rows.
 */
public interface SubscriptionEvents {
    interface Listener extends MarketDataHost.Listener {
    }
}
