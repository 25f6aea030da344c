/*
 * Opens the check deposit screen. The activity only supplies its DepositCheckController, built
 * from the saved state, the activity and the container id that IbKeyActivity passes in.
 */
package atws.activity.ibkey.depositcheck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

/**
 * Deposits a check: pictures of both sides, the account and the amount.
 */
public class IbKeyCheckActivity extends IbKeyActivity<DepositCheckController> {

    public static void startDepositCheckActivity(Context context) {
        context.startActivity(new Intent(context, IbKeyCheckActivity.class));
    }

    @Override
    protected DepositCheckController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new DepositCheckController(savedInstanceState, activity, containerId);
    }
}
