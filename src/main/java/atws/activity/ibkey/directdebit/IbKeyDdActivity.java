/*
 * Hosts the direct-debit controller. The static starter packs the tab into an intent extra, and
 * createController unpacks it, falls back to an empty bundle, and builds the controller with the
 * configure view id. It also binds to the login subscription and uses its own title layout.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.app.R;

public class IbKeyDdActivity extends IbKeyActivity<IbKeyDdController> {
    private static final String ARGUMENTS = "atws.activity.ibkey.directdebit.Arguments";

    /**
     * The tab goes through the controller's createArguments and is read back under the same extra
     * key.
     */
    public static void startDirectDebitActivity(Context ctx, int tab) {
        Intent intent = new Intent(ctx, IbKeyDdActivity.class);
        intent.putExtra(ARGUMENTS, IbKeyDdController.createArguments(tab));
        ctx.startActivity(intent);
    }

    @Override
    protected IbKeyDdController createController(Bundle bundle, IbKeyActivity baseActivity, int mainContentId) {
        Bundle args = getIntent().getBundleExtra(ARGUMENTS);
        if (args == null) { // the drawer's entry hands none: the controller's default types apply
            args = new Bundle();
        }
        return new IbKeyDdController(bundle, baseActivity, mainContentId, R.id.configure, args);
    }

    @Override
    protected boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_directdebit;
    }
}
