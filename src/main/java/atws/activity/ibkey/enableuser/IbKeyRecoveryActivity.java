/*
 * Starts recovery and hands the intent's extras, including the JUST_DELETED flag, to
 * IbKeyRecoveryController as its arguments.
 */
package atws.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

/**
 * Restores the authenticator after its data on this device was lost, when the server still knows it.
 */
public class IbKeyRecoveryActivity extends IbKeyActivity<IbKeyRecoveryController> {
    /**
     * This extra key is shared with IbKeyUuidRecoveryActivity, so the common recovery controller
     * reads the flag under one name whichever activity started it.
     */
    static final String JUST_DELETED = "atws.ibkey.recovery.justDeleted";

    /**
     * Returns the intent without starting it, for callers that launch it themselves.
     */
    public static Intent createStartIntent(Context context, boolean justDeleted) {
        Intent intent = new Intent(context, IbKeyRecoveryActivity.class);
        intent.putExtra(JUST_DELETED, justDeleted);
        return intent;
    }

    public static void startIbKeyRecoveryActivity(Context context, boolean justDeleted) {
        context.startActivity(createStartIntent(context, justDeleted));
    }

    @Override
    protected IbKeyRecoveryController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new IbKeyRecoveryController(savedInstanceState, activity, containerId, getIntent().getExtras());
    }
}
