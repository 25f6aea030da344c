/*
 * Activity that hosts exactly one fragment from createFragment in the single_fragment layout and
 * offers managed dialog creation and preparation to that fragment first. On a fresh start it
 * creates the fragment, copies both counter extras into its arguments and adds it. After
 * recreation it reuses the first fragment the manager already holds.
 */
package atws.activity.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import utils.AppLog;

import app.control.Control;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import java.util.List;

public abstract class BaseSingleFragmentActivity<T extends BaseSubscription<?>> extends BaseFragmentActivity<T> {
    private ActivityListener m_fragment;

    protected ActivityListener fragment() {
        return m_fragment;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        setContentView(R.layout.single_fragment);

        // When single-fragment mode is off, the activity starts MultiFragmentActivity and finishes
        // without creating any fragment.
        if (!SingleFragmentMode.isEnabled()) {
            AppLog.log("cfg change -> switch to multi fragment mode", true);
            Intent intent = new Intent();
            intent.setClass(this, MultiFragmentActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        if (Control.isDemoMode()) {
            AppLog.debug(" savedInstanceState: " + savedInstanceState);
        }

        if (savedInstanceState == null) {
            m_fragment = createFragment();
            // The arguments are filled before the add transaction, so the fragment's
            // createSubscriptionKey can read the counter from them.
            passIntentExtraToFragmentArguments("atws.intent.counter");
            passIntentExtraToFragmentArguments("atws.intent.counter.delegate");
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, m_fragment.getFragment()).commit();
        } else {
            final List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (Control.isDemoMode()) {
                AppLog.debug(" fragments: " + fragments);
            }

            if (fragments != null && !fragments.isEmpty()) {
                // Only the first restored fragment is used; if it is not an ActivityListener,
                // m_fragment stays null.
                final Fragment fragment = fragments.get(0);
                if (fragment instanceof ActivityListener) {
                    m_fragment = (ActivityListener) fragment;
                }
            }
        }
    }

    private void passIntentExtraToFragmentArguments(String key) {
        passIntentExtraToFragmentArguments(key, m_fragment.getFragment());
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // A null result from the fragment falls back to the activity's own dialog handling.
        final Dialog dialog = fragment().onCreateDialog(id, args);
        return dialog == null ? super.onCreateDialog(id, args) : dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        fragment().onPrepareDialog(id, dialog, args);
        super.onPrepareDialog(id, dialog, args);
    }

    protected abstract ActivityListener createFragment();
}
