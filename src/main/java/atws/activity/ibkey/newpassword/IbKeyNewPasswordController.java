/*
 * Obtains a new password from a session id: it requests a challenge, asks for the PIN, submits it,
 * then shows the returned password in a fragment. The PasswordModel comes from the recovery model
 * cache for the transaction id and answers through the PasswordListener callbacks. This controller
 * is the model's listener only between resumeUpdates and pauseUpdates. A progress indicator
 * brackets each request, and the challenge survives recreation through the saved-state bundle.
 */
package atws.activity.ibkey.newpassword;

import AlvoVik.ActivationError;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.app.R;
import atws.shared.auth.token.TokenAuth;
import atws.shared.resources.ResourceStrings;

import com.ib.fingerprint.FingerprintAuthCallback;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.PasswordModel;
import com.ib.ibkey.model.challenge.ChallengeAction;
import com.ib.ibkey.model.flow.PinFlow;
import com.ib.session.PasswordHolder;

class IbKeyNewPasswordController extends IbKeyFragmentController implements PasswordModel.PasswordListener, PinFlow {

    private static final String controllerName = PasswordModel.MODEL_KEY;
    /**
     * Set when the password is shown, and found again by the "newPassword" tag after recreation.
     */
    private IbKeyNewPasswordFragment passwordFragment;
    private String sessionId;
    /**
     * Challenge returned by the model, kept in saved state across recreation.
     */
    private String challenge;

    @Override
    protected IbKeyInfo createModel() {
        return regenerateTransactionId();
    }

    @Override
    protected String getIdPrefix() {
        return controllerName;
    }

    @Override
    protected void onAlertCallback(int id, int button, String resultText) {
        // showProgress() returning false means a progress fragment already exists (see the log
        // text), so a repeated alert answer is dropped instead of submitting the PIN twice.
        if (showProgress()) {
            // The alert's result text is wrapped as a PIN response, so the entered PIN continues
            // through onPinResult.
            onPinResult(new PinFlow.PinResponse(resultText));
        } else {
            logger.warning(getClass().getSimpleName() + ".onRequestPinResult() ignored - progressFragment exist. fast clicks?");
        }
    }

    protected PasswordModel regenerateTransactionId() {
        // Fetches the model cached for the current transaction id, which createModel uses as this
        // controller's model.
        return getModelProvider().getRecoveryModelCacheFor(getTransactionId());
    }

    @Override
    protected void resumeUpdates() {
        ((PasswordModel) getModel()).requestPasswordWith(this);
    }

    @Override
    protected void pauseUpdates() {
        ((PasswordModel) getModel()).requestPasswordWith(null);
    }

    @Override
    protected TokenAuth createFingerprintAuthController(FragmentManager fm, FingerprintAuthCallback callback) {
        return new IbKeyChallengeActivitySingleInstance.ChallengeAuthToken(fm, callback);
    }

    IbKeyNewPasswordController(Bundle savedInstanceState, IbKeyActivity activity, int mainContainerId, String sessionId) {
        super(savedInstanceState, activity, mainContainerId);
        this.sessionId = sessionId;

        // Only on first creation is the challenge requested; on recreation the fragment and the
        // challenge are restored instead of repeating the request.
        if (savedInstanceState == null) {
            showProgress();
            ((PasswordModel) getModel()).requestChallenge(this.sessionId);
        } else {
            passwordFragment = (IbKeyNewPasswordFragment) getFragmentManager().findFragmentByTag("newPassword");
            challenge = savedInstanceState.getString(IbKeyNewPasswordController.class.getSimpleName() + ".challenge");
        }
    }

    @Override
    protected void onSaveInstanceStateInternal(Bundle outState) {
        super.onSaveInstanceStateInternal(outState);
        // Nothing is written before a challenge arrives, so a restore then reads null.
        if (challenge != null) {
            outState.putString(getClass().getSimpleName() + ".challenge", challenge);
        }
    }

    private void showPasswordFragment(PasswordHolder result) {
        passwordFragment = IbKeyNewPasswordFragment.createFragment(result);
        // The "newPassword" tag is the one the constructor searches for after recreation.
        addFragment(passwordFragment, "newPassword");
    }

    @Override
    public void onPositiveButtonClicked(int requestId) {
        // Id 10 is the no-network dialog from onRequestChallengeResult: Try again re-requests the
        // challenge for the same session id, guarded by showProgress against repeated clicks, and
        // Cancel closes the activity.
        if (requestId == 10) {
            if (showProgress()) {
                ((PasswordModel) getModel()).requestChallenge(sessionId);
            } else {
                logger.warning(getClass().getSimpleName() + ".onPositiveButtonClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            super.onPositiveButtonClicked(requestId);
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestId) {
        if (requestId == 10) {
            getActivity().finish();
        } else {
            super.onNegativeButtonClicked(requestId);
        }
    }

    @Override
    public void onRequestChallengeResult(PasswordModel.ChallengeResult result) {
        // A null result is ignored and any progress indicator stays up.
        if (result == null) {
            return;
        }

        hideProgress();

        if (result.isError()) {
            // Only a no-network error offers Try again or Cancel through alert 10; every other
            // error goes to onCheckResult.
            if (ActivationError.NO_NETWORK_CONNECTIVITY == result.getError().getActivationError()) {
                showAlert(10, ResourceStrings.getString(R.string.ERROR), result.getError().getDescription(),
                        IbKeyAlertFragment.warningImage(), R.string.TRY_AGAIN, R.string.CANCEL);
            } else {
                onCheckResult(result.getError());
            }
            return;
        }

        // now let's ask user to enter his PIN....
        this.challenge = result.getChallenge();
        // The challenge is stored before the PIN prompt, so it is saved if the activity is
        // recreated while the prompt is open.
        requestPin(3, true, 0, R.string.IBKEY_NEW_PASSWORD_PIN_TITLE, R.string.SUBMIT);
    }

    @Override
    public void onPinResult(PinFlow.PinResponse result) {
        if (result == null) {
            return;
        }

        // On error the progress is hidden here; on success it stays up until onPasswordResult
        // hides it.
        if (result.isError()) {
            hideProgress();

            onCheckResult(result.getError());
            return;
        }

        // now let's send the PIN and get PASSWORD in result
        ((PasswordModel) getModel()).submitPin(result.getPin());
    }

    @Override
    public void onPasswordResult(PasswordModel.PasswordResult result) {

        if (result == null) {
            return;
        }

        // Progress is hidden before the branch, so both errors and success clear the indicator.
        hideProgress();

        if (result.isError()) {
            onCheckResult(result.getError());
            return;
        }

        showPasswordFragment(result.getPassword());
    }

    /** Answer of a challenge request for another service; this screen asks none. */
    @Override
    public void onChallengeResult(ChallengeAction.ChallengeData data) {
    }

    /** The password shown has expired: the screen closes with it. */
    @Override
    public void onClearPassword() {
        onReviewClicked();
    }

    /**
     * Closes the activity; onClearPassword uses it as well.
     */
    public void onReviewClicked() {
        getActivity().finish();
    }
}
