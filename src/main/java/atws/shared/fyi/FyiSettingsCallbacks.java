package atws.shared.fyi;

/**
 * The controller of the notification settings screen, as the screen uses it.
 */
public interface FyiSettingsCallbacks {

    FyiSubscription.Key getSubscriptionKey();

    /** Loads the settings again. */
    void refreshSubscription();
}
