/*
 * Launches and sets up the enable-user screen: the intent carries the streamline flag, the title
 * depends on whether adding a user is allowed, and a new IbKeyEnableUserController takes over.
 */
package atws.activity.ibkey.enableuser;

import AlvoVik.SdkContext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.app.R;
import atws.shared.app.AppHolder;

import com.ib.ibkey.model.IbKeyInfo;

public class IbKeyEnableUserActivity extends IbKeyActivity<IbKeyEnableUserController> {
    /**
     * Intent extra key for the streamline mode flag.
     */
    public static final String STREAMLINE_MODE = "STREAMLINE_MODE";

    /**
     * While set, isStreamlineMode returns true whatever the intent holds.
     */
    public static boolean s_isStreamlineSimulated = false;

    /**
     * Also called by the fragments, which pass their host activity.
     */
    public static boolean isStreamlineMode(Activity activity) {
        return s_isStreamlineSimulated || activity.getIntent().getBooleanExtra(STREAMLINE_MODE, false);
    }


    public static void startIbKeyEnableUserActivity(Context context, boolean isStreamline) {
        Intent intent = new Intent(context, IbKeyEnableUserActivity.class);
        intent.putExtra(STREAMLINE_MODE, isStreamline);
        context.startActivity(intent);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setTitle(getDefTitle());
        super.onCreateGuarded(savedInstanceState);
    }

    public static int getDefTitle() {
        String ai = AppHolder.instance().getUserName();
        // ADD_USER when SdkContext.isAddUserAllowed accepts the current key info and user name,
        // otherwise IBKEY_ENABLE_USER.
        return SdkContext.isAddUserAllowed(IbKeyInfo.getCurrent(), ai) ? R.string.ADD_USER : R.string.IBKEY_ENABLE_USER;
    }

    @Override
    protected IbKeyEnableUserController createController(Bundle savedInstanceState, IbKeyActivity ibKeyActivity, int enablingState) {
        return new IbKeyEnableUserController(savedInstanceState, ibKeyActivity, enablingState);
    }
}
