/*
 * Root fragment that records its concrete class as the user's last active fragment, in the user's
 * persistent storage, each time it is created.
 */
package atws.activity.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import utils.AppLog;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;

public abstract class BaseRootFragment<T extends BaseSubscription<?>> extends BaseFragment<T> {
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        saveLastActiveFragment(getClass());
    }

    public static void saveLastActiveFragment(Class<? extends Fragment> fragment) {
        // When no user storage instance is available, the save is skipped with no log entry.
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings != null) {
            AppLog.log("saving last Active fragment: " + fragment, true);
            settings.setLastActiveFragment(fragment);
        }
    }
}
