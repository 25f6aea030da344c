package atws.activity.exercise;

import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;

/**
 * The number of days of the option exercise list's "expiring in ... days" filter (the user's
 * setting; 10 without a user).
 */
public final class ExpiryDays {
    private ExpiryDays() {
    }

    public static int getDays() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        return settings != null ? settings.getExpiryDays() : 10;
    }
}
