package atws.shared.activity.base;

import atws.shared.persistent.PersistentSettings;
import com.ib.ibkey.model.IbKeyInfo;

/**
 * Tells whether the app has been used only for its free part: the authenticator is set up on this device, and no
 * live login happened yet.
 */
public class FreeUtilityChecker {

    private FreeUtilityChecker() {
    }

    public static boolean isFreeUtilityUsed() {
        final PersistentSettings settings = PersistentSettings.instance;
        return settings != null && !settings.loggedInOnce() && IbKeyInfo.isIbKeyActivated();
    }
}
