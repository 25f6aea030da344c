/*
 * Drives the landing fragment and turns its three choices into app actions: a read-only session,
 * the two-factor path through the login subscription, or migration. The constructor gives the
 * fragment a bundle whose flag comes from the bypass-two-factor-use-read-only setting.
 * attachFragment registers this controller as the fragment's listener. There is no model and the
 * update hooks are empty, and handleBack turns a refused back press into closing the connection
 * and logging out.
 */
package atws.activity.ibkey.landing;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.IbKeyFragmentHostController;
import atws.app.AppInstance;
import atws.shared.app.AppSettings;
import atws.shared.auth.AuthLogic;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings;

import app.control.Control;

import com.ib.ibkey.model.IbKeyInfo;

public class IbKeyLandingController extends IbKeyFragmentHostController implements IbKeyLandingFragment.LandingListener {

    private static final String controllerName = IbKeyInfo.createKey("LND");

    @Override
    protected void attachFragment(Fragment ibKeyBaseFragment, Bundle arguments) {
        // The cast relies on createFragmentToAttach supplying this fragment, so an override of
        // createFragment must return an IbKeyLandingFragment.
        setupFragment((IbKeyLandingFragment) ibKeyBaseFragment, arguments);
    }

    @Override
    protected Fragment createFragmentToAttach() {
        return createFragment();
    }

    IbKeyLandingController(Bundle savedInstanceState, IbKeyActivity activity,
            final int mainContainerId) {
        super(savedInstanceState, activity, mainContainerId, IbKeyLandingFragment.createBundle(AppSettings.instance().isBypass2FactorUseRo()));
    }

    @Override
    protected IbKeyInfo createModel() {
        // No model is needed because the screen only routes clicks, which is why resumeUpdates and
        // pauseUpdates do nothing.
        return null;
    }

    @Override
    protected String getIdPrefix() {
        return controllerName;
    }

    @Override
    protected void resumeUpdates() {
    }

    @Override
    protected void pauseUpdates() {
    }

    protected IbKeyLandingFragment createFragment() {
        return new IbKeyLandingFragment();
    }

    protected void setupFragment(IbKeyLandingFragment fragment, Bundle arguments) {
        super.attachFragment(fragment, arguments);
        fragment.setOnIbKeyLandingFragmentListener(this);
    }

    @Override
    public IbKeyFragmentController.PinResult handleBack() {
        IbKeyFragmentController.PinResult ret = super.handleBack();

        // When the base controller refuses to go back, the connection is closed, the user is
        // logged out, and HANDLED_AND_BACK is returned so the screen is still left.
        if (!ret.allowsBack) {
            Control.getInstance().getConnection().close();
            AuthLogic.logout(false);
            ret = IbKeyFragmentController.PinResult.HANDLED_AND_BACK;
        }

        return ret;
    }

    @Override
    public void onBackCheckRequested() {
        // Stored auth data is cleared first, then the read-only session is started.
        Control.getInstance().getSession().getAuthData().clear();
        Control.getInstance().startReadOnlySession();
    }

    @Override
    public void onTwoFactorClicked() {
        // The two-factor-required flag is reset and auth listeners are notified before the login
        // subscription takes over.
        PersistentSettings.instance.setTwoFactorRequired(false);
        Control.getInstance().fireAuthChanged();
        AppInstance.instance().getLoginSubscription().onTwoFactorClicked();
    }

    @Override
    public void onMigrateClicked() {
        AppHolder.instance().startMigration(getActivity(), true);
    }
}
