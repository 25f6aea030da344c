package atws.activity.ibkey.enableuser;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;

import com.ib.ibkey.IbKeyValidationError;
import com.ib.ibkey.IbKeyValidator;
import com.ib.ibkey.model.EnableUserModel;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.enableuser.EnableUserListener;

/**
 * The common part of enabling a user: the login to the authenticator server (credentials form),
 * the step after the second factor and the activation with code and PIN. The subclass decides the
 * screens in between.
 */
abstract class IbKeyEnableUserBaseController extends IbKeyFragmentController<IbKeyInfo> implements
        IbKeyEnableUserActivationFragment.PinActivationListener, IbKeyEnableUserStreamlineFragment.StreamlineFragmentListener,
        EnableUserListener {

    private IbKeyEnableUserActivationFragment activationFragment;

    IbKeyEnableUserBaseController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        if (savedInstanceState != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag("activation");
            if (fragment instanceof IbKeyEnableUserActivationFragment) {
                activationFragment = (IbKeyEnableUserActivationFragment) fragment;
                activationFragment.setOnIbKeyEnableUserActivationFragmentListener(this);
            }
        }
    }

    /** The model of the flow. */
    protected abstract IbKeyInfo getController();

    /** The model key, the prefix of the flow's transaction ids. */
    protected abstract String getKeyType();

    /** Title of the credentials screen. */
    protected abstract int getTitleResId();

    /** Text above the credentials. */
    protected abstract String getLongTitle();

    /** Text of the credentials screen's button. */
    protected abstract int getButtonTextResId();

    protected abstract IbKeyEnableUserActivationFragment createActivationFragment();

    /** Whether activation may start with these results of checking the code and the PIN. */
    protected abstract boolean isActivationAllowed(IbKeyValidationError codeError, IbKeyValidationError pinError);

    /** The second factor passed: the activation code is sent to a phone. */
    protected abstract void showPhoneOrAddPhone();

    @Override
    protected String getIdPrefix() {
        return getKeyType();
    }

    @Override
    protected IbKeyInfo createModel() {
        return getController();
    }

    private EnableUserModel enableUserModel() {
        return (EnableUserModel) getModel();
    }

    @Override
    protected void resumeUpdates() {
        if (getModel() instanceof EnableUserModel) {
            enableUserModel().setListener(this);
        }
    }

    @Override
    protected void pauseUpdates() {
        if (getModel() instanceof EnableUserModel) {
            enableUserModel().setListener(null);
        }
    }

    @Override
    protected boolean alertsOnBackStack() {
        return false;
    }

    protected void showFragment(Fragment fragment, String tag) {
        replaceFragment(fragment, tag, false, null);
    }

    protected IbKeyEnableUserActivationFragment activationFragment() {
        return activationFragment;
    }

    protected void showActivation() {
        activationFragment = createActivationFragment();
        activationFragment.setOnIbKeyEnableUserActivationFragmentListener(this);
        showFragment(activationFragment, "activation");
    }

    protected void exit() {
        getActivity().finish();
    }

    /**
     * The credentials were entered: the user logs in to the authenticator server.
     */
    @Override
    public void onLoginClicked(String userName, String password) {
        if (userName == null || userName.trim().isEmpty() || password == null || password.isEmpty()) {
            return;
        }
        if (showProgress()) {
            enableUserModel().login(userName.trim(), password);
        }
    }

    /** The instructions were read; the credentials are asked next. */
    public void onContinueClicked() {
        IbKeyEnableUserStreamlineFragment fragment = new IbKeyEnableUserStreamlineFragment();
        fragment.setFragmentListener(this);
        showFragment(fragment, "streamline");
    }

    @Override
    public void onSecondFactorPassed() {
        hideProgress();
        showPhoneOrAddPhone();
    }

    @Override
    public void onPinSubmitted(String code, String pin) {
        IbKeyValidator validator = enableUserModel().getValidator();
        IbKeyValidationError codeError = validator.validateResponse(enableUserModel().activationCode(code));
        IbKeyValidationError pinError = validator.validatePin(pin);
        if (isActivationAllowed(codeError, pinError)) {
            if (showProgress()) {
                enableUserModel().activate(code, pin);
            }
        } else {
            activationFragment.setActivationCodeValidity(codeError);
            activationFragment.setPinValidity(pinError);
        }
    }

    @Override
    public void onPositiveButtonClicked(int id) {
        onAlertAction(id);
    }

    /** An alert's action button was pressed: by default the alert closes. */
    public void onAlertAction(int actionCode) {
        super.onPositiveButtonClicked(actionCode);
    }
}
