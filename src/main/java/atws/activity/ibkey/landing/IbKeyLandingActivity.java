/*
 * Hosts the key app's landing screen inside the login flow. It picks a themed window, builds an
 * IbKeyLandingController to manage the fragment, and guards both creation and resume so the screen
 * closes once authentication has already passed. As an AuthenticatingActivity bound to the login
 * subscription, it reports itself as reached from login and finishes when told that authentication
 * succeeded.
 */
package atws.activity.ibkey.landing;

import app.control.Control;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.login.AuthenticatingActivity;
import atws.app.AppInstance;
import atws.app.R;
import atws.shared.auth.AuthLogic;
import atws.shared.util.ViewUtils;

/**
 * Offers the read-only, two-factor and migration options.
 */
public class IbKeyLandingActivity extends IbKeyActivity<IbKeyLandingController> implements AuthenticatingActivity {
    @Override
    protected int getThemeId() {
        return ViewUtils.isDarkTheme() ? R.style.IbKeyThemeDarkTransparentTitle_Landing : R.style.IbKeyThemeLightTransparentTitle_Landing;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The check runs before super, so no controller or fragment is built for a screen that is
        // about to close.
        if (finishIfAlreadyAuthenticated()) {
            return;
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected IbKeyLandingController createController(Bundle savedInstanceState, IbKeyActivity ibKeyActivity, int mainContainerId) {
        return new IbKeyLandingController(savedInstanceState, ibKeyActivity, mainContainerId);
    }

    @Override
    protected boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    protected void onResumeGuarded() {
        // The check repeats on resume because authentication may have finished while the screen
        // was in the background.
        if (finishIfAlreadyAuthenticated()) {
            return;
        }

        // The returned device id is discarded; only the call runs before resuming.
        Control.getInstance().getDeviceId();

        super.onResumeGuarded();
    }

    /**
     * Returns true when authentication has already passed.
     */
    private boolean finishIfAlreadyAuthenticated() {
        // AuthLogic.abortIfPassed receives this activity and the login subscription's auth
        // processor, and its boolean is passed back unchanged so both callers return early when it
        // is true.
        boolean authOk = AuthLogic.abortIfPassed(AppInstance.instance().getLoginSubscription().getAuthProcessor(), this);
        return authOk;
    }

    @Override
    public boolean fromLoginActivity() {
        return true;
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_notitle_nofyi_back;
    }
}
