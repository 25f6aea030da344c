/*
 * Starts recovery for a changed device id, building IbKeyUuidRecoveryController with the intent
 * extras as its arguments.
 */
package atws.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

/**
 * Restores the authenticator after this device's id changed.
 */
public class IbKeyUuidRecoveryActivity extends IbKeyActivity<IbKeyUuidRecoveryController> {

    public static Intent createStartIntent(Context context, boolean justDeleted) {
        Intent intent = new Intent(context, IbKeyUuidRecoveryActivity.class);
        // The flag is stored under the same key as in IbKeyRecoveryActivity, which is the name
        // IbKeyRecoveryBaseController reads it from.
        intent.putExtra(IbKeyRecoveryActivity.JUST_DELETED, justDeleted);
        return intent;
    }

    public static void startIbKeyUuidRecoveryActivity(Context context, boolean justDeleted) {
        context.startActivity(createStartIntent(context, justDeleted));
    }

    @Override
    protected IbKeyUuidRecoveryController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new IbKeyUuidRecoveryController(savedInstanceState, activity, containerId, getIntent().getExtras());
    }
}
