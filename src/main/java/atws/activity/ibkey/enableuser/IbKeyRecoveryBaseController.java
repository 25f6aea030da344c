/*
 * Drives recovery through two screens and two server steps. The credentials go to the model's
 * startRecovery; a successful start result replaces that screen with a code-and-PIN screen, and
 * the submitted values go to finishRecovery. Results come back through RecoveryListener, which is
 * attached to the model in resumeUpdates and detached in pauseUpdates. A failure shows a Try Again
 * alert that relaunches recovery through the subclass, success shows a Done alert, and every alert
 * button ends the activity.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.resources.ResourceStrings;

import com.ib.ibkey.IbKeyValidationError;
import com.ib.ibkey.IbKeyValidator;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.ModelBase;
import com.ib.ibkey.model.recovery.RecoveryListener;

/**
 * Recovery of the authenticator: the user logs in, the server sends a code, and the code and a new
 * PIN restore the authenticator on this device.
 */
abstract class IbKeyRecoveryBaseController extends IbKeyFragmentController<IbKeyInfo> implements
        IbKeyStartRecoveryFragment.StartRecoveryListener, IbKeyEnableUserActivationFragment.PinActivationListener, RecoveryListener {
    /**
     * The alert ids let onPositiveButtonClicked tell a failure, which restarts recovery, from
     * success, which only closes the activity.
     */
    private static final int ALERT_DONE = 1;
    private static final int ALERT_FAILED = 2;

    /**
     * Read once from the arguments and passed unchanged to startRecoveryActivity, so a retry keeps
     * the original value.
     */
    private final boolean justDeleted;
    private IbKeyEnableUserActivationFragment codeFragment;

    IbKeyRecoveryBaseController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, Bundle args) {
        super(savedInstanceState, activity, containerId, args);
        justDeleted = getArguments().getBoolean(IbKeyRecoveryActivity.JUST_DELETED, false);
        // On a fresh start the credentials screen is added at once. After recreation the fragment
        // manager restores the fragments but not their listeners, which live only in fields, so
        // the fragments are found by tag and hooked up again.
        if (savedInstanceState == null) {
            onContinueClicked();
        } else {
            Fragment start = getFragmentManager().findFragmentByTag("startRecovery");
            if (start instanceof IbKeyStartRecoveryFragment) {
                ((IbKeyStartRecoveryFragment) start).setStartRecoveryListener(this);
            }
            Fragment code = getFragmentManager().findFragmentByTag("recoveryCode");
            if (code instanceof IbKeyEnableUserActivationFragment) {
                codeFragment = (IbKeyEnableUserActivationFragment) code;
                codeFragment.setOnIbKeyEnableUserActivationFragmentListener(this);
            }
        }
    }

    protected abstract IbKeyInfo getController();

    protected abstract String getKeyType();

    protected abstract IbKeyStartRecoveryFragment createRecoveryFragment();

    /** Starts the recovery screen again, for another attempt. */
    protected abstract void startRecoveryActivity(boolean justDeleted);

    /** Clears what waited for this recovery once it succeeded. */
    protected void clearPendingState() {
    }

    @Override
    protected String getIdPrefix() {
        return getKeyType();
    }

    @Override
    protected IbKeyInfo createModel() {
        return getController();
    }

    @SuppressWarnings("unchecked")
    private ModelBase<RecoveryListener> recoveryModel() {
        return (ModelBase<RecoveryListener>) getModel();
    }

    @Override
    protected void resumeUpdates() {
        recoveryModel().setRecoveryListener(this);
    }

    @Override
    protected void pauseUpdates() {
        recoveryModel().setRecoveryListener(null);
    }

    @Override
    protected boolean alertsOnBackStack() {
        return false;
    }

    /**
     * The credentials are sent only when showProgress returns true; otherwise the press is
     * dropped.
     */
    @Override
    public void onStartRecovery(String userName, String password) {
        if (showProgress()) {
            recoveryModel().startRecovery(userName, password);
        }
    }

    @Override
    public void onCancelRecovery() {
        getActivity().finish();
    }

    /** From the instructions: recovery starts with the user's credentials. */
    public void onContinueClicked() {
        IbKeyStartRecoveryFragment fragment = createRecoveryFragment();
        fragment.setStartRecoveryListener(this);
        addFragment(fragment, "startRecovery");
    }

    public void onKeyCancelled() {
        onCancelRecovery();
    }

    @Override
    public void onStartResult(IbKeyInfo.Result result) {
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.isError()) {
            showErrorAlert(result.getError(), ALERT_FAILED, ResourceStrings.getString(R.string.IBKEY_RECOVERY_FAILED), R.string.TRY_AGAIN, R.string.CANCEL);
        } else {
            // On success the code screen replaces the credentials screen under the tag
            // recoveryCode, so the constructor can find it after recreation.
            codeFragment = new IbKeyEnableUserActivationFragment();
            codeFragment.setArguments(IbKeyEnableUserActivationFragment.createBundle(R.string.IBKEY_RECOVERY_TITLE, true, true,
                    R.string.IBKEY_RECOVER, R.string.IBKEY_PIN_GUIDELINES_CONTENT, 0));
            codeFragment.setOnIbKeyEnableUserActivationFragmentListener(this);
            replaceFragment(codeFragment, "recoveryCode", false, null);
        }
    }

    @Override
    public void onPinSubmitted(String code, String pin) {
        // Both fields are validated and both results are passed to the screen, so every problem is
        // reported at once. finishRecovery runs only when both results are NO_ERROR and
        // showProgress returns true.
        IbKeyValidator validator = new IbKeyValidator();
        IbKeyValidationError codeError = validator.validateResponse(code);
        IbKeyValidationError pinError = validator.validatePin(pin);
        codeFragment.setActivationCodeValidity(codeError);
        codeFragment.setPinValidity(pinError);
        if (codeError == IbKeyValidationError.NO_ERROR && pinError == IbKeyValidationError.NO_ERROR && showProgress()) {
            recoveryModel().finishRecovery(code, pin);
        }
    }

    @Override
    public void onFinishResult(IbKeyInfo.Result result) {
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.isError()) {
            showErrorAlert(result.getError(), ALERT_FAILED, ResourceStrings.getString(R.string.IBKEY_RECOVERY_FAILED), R.string.TRY_AGAIN, R.string.CANCEL);
        } else {
            // The subclass hook runs before the success alert, so the pending state is cleared
            // whether or not the user then presses Done.
            clearPendingState();
            showAlert(ALERT_DONE, ResourceStrings.getString(R.string.IBKEY_RECOVERY_SUCCEEDED, "${keyApp}"), null,
                    IbKeyAlertFragment.successImage(), R.string.DONE, 0);
        }
    }

    @Override
    public void onPositiveButtonClicked(int id) {
        // Try Again relaunches recovery with the same justDeleted flag and then finishes this
        // activity, so the retry starts from a fresh credentials screen; Done only finishes.
        if (id == ALERT_FAILED) {
            startRecoveryActivity(justDeleted);
        }
        getActivity().finish();
    }

    @Override
    public void onNegativeButtonClicked(int id) {
        getActivity().finish();
    }
}
