/*
 * Hosts the help screen. An anonymous fragment-host controller supplies a transaction-id prefix
 * from IbKeyInfo.createKey("HLP"), no model, no-op update hooks and a new IbKeyHelpFragment.
 * allowedToShow always returns true.
 */
package atws.activity.ibkey.challenge;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentHostController;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * IbKey service.
 *
 */
public class IbKeyHelpActivity extends IbKeyActivity<IbKeyFragmentHostController<IbKeyHelpFragment, IbKeyInfo>> {

    private static final String TRANSACTION_PREFIX = IbKeyInfo.createKey("HLP");

    @Override
    protected IbKeyFragmentHostController<IbKeyHelpFragment, IbKeyInfo> createController(Bundle bundle, IbKeyActivity activity, int fragmentContainerResId) {
        return new IbKeyFragmentHostController<IbKeyHelpFragment, IbKeyInfo>(bundle, activity, fragmentContainerResId) {

            @Override
            protected String getIdPrefix() {
                return TRANSACTION_PREFIX;
            }

            @Override
            protected IbKeyInfo createModel() {
                // The help screen uses no model, so null is returned; the fragment fetches its own
                // content.
                return null;
            }

            @Override
            protected void resumeUpdates() {}

            @Override
            protected void pauseUpdates() {}

            @Override
            protected IbKeyHelpFragment createFragment() {
                return new IbKeyHelpFragment();
            }
        };
    }

    @Override
    protected boolean allowedToShow() {
        return true;
    }
}
