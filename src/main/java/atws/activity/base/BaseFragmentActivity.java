/*
 * Base activity for screens that host fragments. When the launchpad activity collapses, each added
 * fragment that is an ActivityListener has its subscription cleaned up with the same flag. Intent
 * extras can also be copied into a fragment's arguments.
 */
package atws.activity.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.shared.activity.base.BaseSubscription;

import java.util.List;

public abstract class BaseFragmentActivity<T extends BaseSubscription<?>> extends TradeLaunchpadActivity<T> {

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        logState("BaseFragmentActivity.onCreateGuarded()");
    }

    @Override
    protected void cleanUpOnCollapse(boolean cleanupUI) {
        super.cleanUpOnCollapse(cleanupUI);
        // Fragments that are null, not added or not an ActivityListener are skipped, and a null
        // subscription is ignored.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null) {
            for (Fragment fragment : list) {
                if (fragment == null || !fragment.isAdded() || !(fragment instanceof ActivityListener)) {
                    continue;
                }
                final BaseSubscription<?> baseSubscription = ((ActivityListener) fragment).getSubscription();
                if (baseSubscription != null) {
                    baseSubscription.cleanUpOnCollapse(cleanupUI);
                }
            }
        }
    }

    protected void passIntentExtraToFragmentArguments(String key, Fragment fragment) {
        // -1 also serves as the not-present marker, so an extra whose value is exactly -1 is never
        // copied; a fragment without arguments first gets a new Bundle.
        final int value = getIntent().getIntExtra(key, -1);
        if (value != -1) {
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
                fragment.setArguments(args);
            }
            args.putInt(key, value);
        }
    }
}
