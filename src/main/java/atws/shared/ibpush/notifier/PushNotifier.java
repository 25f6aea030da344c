package atws.shared.ibpush.notifier;

import androidx.core.app.NotificationManagerCompat;

import atws.shared.app.AppHolder;

/**
 * Posts the push notifications; enabled when the system lets the app show notifications.
 */
public class PushNotifier {

    private static final PushNotifier s_instance = new PushNotifier();

    public static PushNotifier getInstance() {
        return s_instance;
    }

    public boolean isEnabled() {
        return NotificationManagerCompat.from(AppHolder.instance().getContext()).areNotificationsEnabled();
    }
}
