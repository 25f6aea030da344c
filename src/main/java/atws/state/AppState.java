package atws.state;

import atws.shared.persistent.PersistentSettings;

import com.ib.ibkey.model.RecoveryHelper;

/**
 * What the app remembers about the authenticator outside the authenticator itself.
 */
public class AppState {
    /** Forgets it, after the authenticator was removed from this device. */
    public static void clear() {
        RecoveryHelper.resetRecoveryFlags();
        if (PersistentSettings.instance != null) {
            PersistentSettings.instance.ibKeyActivationPending(false);
            PersistentSettings.instance.ibKeyRecoveryDismissed(false);
            PersistentSettings.instance.ibKeyUuidRecoveryDismissed(false);
        }
    }
}
