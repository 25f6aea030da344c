package atws.push;

import atws.shared.ibpush.manager.PushManager;

/**
 * Whether the user has push notifications on.
 */
public class PushFeatures {

    public static boolean isEnabled() {
        return PushManager.instance().isEnabled();
    }
}
