package atws.activity.ibkey.debug;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

/**
 * The authenticator's debug screen: its state, a test notification and a reset.
 */
public class IbKeyDebugActivity extends IbKeyActivity<IbKeyDebugController> {

    @Override
    protected IbKeyDebugController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new IbKeyDebugController(savedInstanceState, activity, containerId);
    }
}
