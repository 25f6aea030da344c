/*
 * Drives the IB Key challenge screen: it picks a challenge mode once from the given parameters,
 * adds or re-finds the challenge fragment, and turns a PIN (typed, or decrypted from storage after
 * a fingerprint check) into a passcode request on the challenge model. The model answers through
 * onChallengeResult, onStartSeamlessResult and onCheckResult. Each answer hides the progress shown
 * before the request, then shows an alert, fills in the passcode, hands it to DsaAuthUtil, or
 * finishes the activity. In PIN_SEAMLESS mode the calls run in order: startSeamless, then
 * generate, then finishSeamless. The model listener is set while resumed, and also on any model
 * renewed by getSeamlessController.
 */
package atws.activity.ibkey.challenge;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import utils.AppLog;
import util.TapCounter;

import atws.security.Crypto;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.changepin.IbKeyChangePinActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.app.AppInstance;
import atws.shared.app.AppSettings;
import atws.shared.auth.AuthLogic;
import atws.shared.auth.DsaAuthUtil;
import atws.shared.auth.token.FingerprintAuthDialogFragment;
import atws.shared.auth.token.TokenAuth;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings;

import app.control.Control;

import com.ib.fingerprint.FingerprintAuthCallback;
import com.ib.ibkey.IbKeyValidationError;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.challenge.ChallengeListener;
import com.ib.ibkey.model.challenge.ChallengeResponse;
import com.ib.ibkey.model.challenge.IbKeyChallengeModel;
import com.ib.net.Processor;

/**
 * Acts as listener for three sources: the challenge fragment's buttons, the DSA authentication
 * dialogs, and the challenge model's results.
 */
class IbKeyChallengeController extends IbKeyFragmentController
        implements IbKeyChallengeFragment.IbKeyChallengeListener,
        DsaAuthUtil.DsaAuthListener, ChallengeListener {

    /**
     * Opens the login options after 5 taps on the name plate.
     */
    private TapCounter loginTapCounter = new TapCounter(5, () -> getActivity().startActivity(new Intent(getActivity(), LoginOptionsActivity.class)), 2000L);

    /**
     * Stays null after a restore if no fragment tagged "ChallengeTag" is found, which is why
     * onResume and onReviewClicked check it first.
     */
    private IbKeyChallengeFragment challengeFragment;

    /**
     * Created only for PIN, PIN_SEAMLESS and CONTACT_US_PIN when fingerprint is available; while
     * null, tryFingerprintAuth does nothing.
     */
    private TokenAuth fingerprintToken;
    /**
     * Kept in a field so a fingerprint dialog restored by the fragment manager can get the same
     * callback back; null whenever fingerprintToken is null.
     */
    private FingerprintAuthCallback fingerprintCallback2;

    /**
     * Fixed for the controller's lifetime; every handler branches on it.
     */
    private final ChallengeMode challengeMode;
    /**
     * Both validities are written by validateCredentials and pushed to the fragment only when
     * validation fails, so it can show per-field errors.
     */
    private IbKeyValidationError pinValidity;
    private IbKeyValidationError challengeValidity;

    /**
     * Challenge parameters
     */
    private ChallengeParams params;


    /**
     * Order matters: params feed defineChallengeMode, and the fingerprint token must exist before
     * setupChallengeFragment, which may call tryFingerprintAuth right away.
     */
    IbKeyChallengeController(Bundle state, IbKeyActivity activity, int container, ChallengeParams challengeParams) {
        super(state, activity, container);

        // Must be set before the mode is defined, because defineChallengeMode reads these
        // parameters.
        params = challengeParams;

        challengeMode = defineChallengeMode();

        // PIN_AND_CHALLENGE gets no fingerprint token, so it never offers fingerprint unlock.
        if (challengeMode == ChallengeMode.PIN || challengeMode == ChallengeMode.PIN_SEAMLESS || challengeMode == ChallengeMode.CONTACT_US_PIN) {
            if (TokenAuth.isFingerprintAvailable()) {
                fingerprintCallback2 = new FingerprintCallback();
                fingerprintToken = createFingerprintAuthController(getFragmentManager(), fingerprintCallback2);
            } else {
                logger.debug("Fingerprint not Available");
            }
        }

        setupChallengeFragment(state, container);
    }

    @Override
    protected String getIdPrefix() {
        return IbKeyChallengeModel.ID_PREFIX;
    }

    /**
     * Looks up the challenge model for the current transaction id from the model provider;
     * createModel uses it as the controller's model.
     */
    protected IbKeyChallengeModel regenerateTransactionId() {
        return getModelProvider().getChallengeModelFor(getTransactionId());
    }

    /**
     * Creates the challenge fragment or reattaches the listeners after a restore.
     */
    private void setupChallengeFragment(Bundle savedInstanceState, int container) {
        // A null bundle means a fresh start, so the fragment is built and added; otherwise the
        // fragment manager already holds it and only listeners are reattached.
        if (savedInstanceState == null) {
            challengeFragment = new IbKeyChallengeFragment();

            Bundle arguments = IbKeyChallengeFragment.createBundle(challengeMode, params.isMultipleSecondFactor(), params.isReadOnly());
            challengeFragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(container, challengeFragment, "ChallengeTag").commit();
            challengeFragment.setOnIbKeyChallengeFragmentListener(this);
            // In PIN_SEAMLESS the fingerprint prompt waits until onStartSeamlessResult reports
            // success, so a PIN is never requested before the seamless start.
            if (challengeMode != ChallengeMode.PIN_SEAMLESS) {
                tryFingerprintAuth();
            } else {
                startSeamless();
            }
        } else {
            FragmentManager fm = getFragmentManager();
            challengeFragment = (IbKeyChallengeFragment) fm.findFragmentByTag("ChallengeTag");
            if (challengeFragment != null) {
                challengeFragment.setOnIbKeyChallengeFragmentListener(this);
            }
            FingerprintAuthDialogFragment fingerprintDialog = (FingerprintAuthDialogFragment) fm.findFragmentByTag("fingerprint_auth_fragment");
            if (fingerprintDialog != null) {
                fingerprintDialog.setFingerprintAuthCallback(fingerprintCallback2);
            }
        }
    }

    /**
     * Starts the fingerprint prompt only when the stored "encryptedAccess" value decrypts to a
     * non-empty string. A value that fails to decrypt is removed, so later attempts skip it.
     * Success then comes back through FingerprintCallback.authSucceedWithFingerprint.
     */
    private void tryFingerprintAuth() {
        if (null != fingerprintToken) {
            String encrypted = ((IbKeyChallengeModel) getModel()).getStorage().get("encryptedAccess");
            if (AppLog.isNotEmpty(encrypted)) {
                String decredential = Crypto.decrypt(encrypted);
                if (AppLog.isNotEmpty(decredential)) {
                    fingerprintToken.startAuth();
                } else {
                    logger.log("can not decrypt - remove key");
                    ((IbKeyChallengeModel) getModel()).getStorage().put("encryptedAccess", (String) null);
                }
            } else {
                logger.log("no Encrypted");
            }
        }
    }

    /**
     * Checks run in priority order: contact-us PIN, then a seamless URL, then a missing or empty
     * challenge. Otherwise PIN is chosen only when challenge and verifier are both non-empty and
     * the model accepts the pair. Any other case keeps PIN_AND_CHALLENGE; for example a challenge
     * whose verifier the model rejects still yields PIN_AND_CHALLENGE.
     */
    private ChallengeMode defineChallengeMode() {
        if (params.isContactUsPin()) {
            return ChallengeMode.CONTACT_US_PIN;
        }
        ChallengeMode result = ChallengeMode.PIN_AND_CHALLENGE;

        String seamlessAuthUrl = params.getSeamlessAuthUrl();
        logger.debug("defineChallengeMode() m_params=" + params + " seamlessAuthUrl=" + seamlessAuthUrl);
        if (AppLog.isNotEmpty(seamlessAuthUrl)) {
            result = ChallengeMode.PIN_SEAMLESS;

        } else if (params.isNoChallenge() || params.getChallenge().isEmpty()) {
            result = ChallengeMode.PIN_AND_CHALLENGE;
        } else {
            String challenge = params.getChallenge();
            String ok = params.getVerifier();
            if (AppLog.isNotEmpty(challenge) && AppLog.isNotEmpty(ok)) {
                if (((IbKeyChallengeModel) getModel()).isValidChallenge(challenge, ok)) {
                    result = ChallengeMode.PIN;
                }
            }
        }
        logger.debug("challengeMode=" + result);
        return result;
    }

    /**
     * Model callbacks reach this controller only between resume and pause; a result arriving while
     * paused has no listener here.
     */
    @Override
    protected void resumeUpdates() {
        ((IbKeyChallengeModel) getModel()).setListener(this);
    }

    @Override
    protected void pauseUpdates() {
        ((IbKeyChallengeModel) getModel()).setListener((ChallengeListener) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (challengeFragment != null) {
            // Refreshed on every resume, so the fragment reflects the model's current first-user
            // state.
            boolean isFirst = ((IbKeyChallengeModel) getModel()).isFirstUser();
            challengeFragment.firstUser(isFirst);
        }
    }

    @Override
    protected IbKeyInfo createModel() {
        return regenerateTransactionId();
    }

    /**
     * In PIN mode an unhandled back press logs out and is reported as HANDLED_AND_BACK; other
     * modes return the base result unchanged.
     */
    @Override
    public PinResult handleBack() {
        PinResult result = super.handleBack();
        if (!result.handled && challengeMode == ChallengeMode.PIN) {
            AuthLogic.logout(true);
            result = PinResult.HANDLED_AND_BACK;
        }
        return result;
    }

    /**
     * Entered PIN and shown passcode are cleared before leaving for the help screen, as with the
     * other buttons that start another activity.
     */
    void onReviewClicked() {
        if (challengeFragment != null) {
            challengeFragment.clearPasscode();
            challengeFragment.clearPin();
        }
        getActivity().startActivity(new Intent(getActivity(), IbKeyHelpActivity.class));
    }

    /**
     * Both results are stored for error display. The call passes when the PIN is valid and one of
     * three holds: the mode is CONTACT_US_PIN, the mode supplies its own challenge
     * (requiresChallenge), or the typed challenge validates.
     */
    private boolean validateCredentials(String pin, String challenge) {
        pinValidity = ((IbKeyChallengeModel) getModel()).getValidator().validatePin(pin);
        challengeValidity = ((IbKeyChallengeModel) getModel()).getValidator().validateChallenge(challenge);
        return pinValidity == IbKeyValidationError.NO_ERROR && (challengeMode == ChallengeMode.CONTACT_US_PIN || challengeMode.requiresChallenge() || challengeValidity == IbKeyValidationError.NO_ERROR);
    }

    // Callback from the model object.
    @Override
    /** Response to the passcode generation request. */
    public void onChallengeResult(ChallengeResponse.Outcome result) {
        logger.debug("onChallengeResult challengeMode=" + challengeMode + "; result=" + result);
        // A null outcome returns early, leaving any progress shown.
        if (result == null) {
            return;
        }

        //after any result the progress must be closed
        hideProgress();

        // In modes that finish on a result, the passcode is passed on instead of shown.
        // PIN_SEAMLESS sends it to finishSeamless, and onCheckResult ends the flow. The other
        // modes hand it, or null on error, to DsaAuthUtil and close the activity.
        if (challengeMode.finishesOnResult()) {
            // special case for - PIN_SEAMLESS
            if (challengeMode == ChallengeMode.PIN_SEAMLESS) {
                if (result.isError()) {
                    showAlert(result.getErrorMessage());
                } else {
                    completePinRequest(result.getPasscode());
                }
            } else { // closes the iB Key Activity
                if (result.isError()) {
                    // On error a null passcode is passed (the login shows the error's reason), and the
                    // activity closes in either case.
                    DsaAuthUtil.setErrorText(result.getErrorMessage());
                    DsaAuthUtil.authenticate(false, null, this);
                } else {
                    DsaAuthUtil.authenticate(false, result.getPasscode(), this);
                }
                getActivity().finish();
            }
        } else {
            if (result.isError()) {
                showAlert(result.getErrorMessage());
            } else {
                // Modes that don't finish on a result display the passcode in the fragment for the
                // user to read.
                challengeFragment.setPasscode(result.getPasscode());
            }
        }
    }

    @Override
    /** Response to the start of the PIN_SEAMLESS challenge. The iB Key Activity finishes if seamless is ignored. */
    public void onStartSeamlessResult(IbKeyChallengeModel.SeamlessResult result) {
        logger.debug("onStartSeamlessResult result=" + result);
        if (result == null) {
            return;
        }
        //after any result the progress must be closed
        hideProgress();

        // An ignored seamless start closes the screen at once; error and success are only checked
        // when it is not ignored.
        final boolean ignoreSeamless = result.isIgnored();
        if (ignoreSeamless) {
            logger.warning("onStartSeamlessResult ignoreSeamless=" + ignoreSeamless + "; closing challenge screen");
            getActivity().finish();
        } else {
            if (result.isError()) {
                showAlert(result.getErrorMessage());
            } else {
                tryFingerprintAuth();
            }
        }
    }

    @Override
    /** This is the response result for finishing the PIN_SEAMLESS challenge. */
    public void onCheckResult(IbKeyInfo.Result result) {
        logger.debug("onFinishSeamlessResult result=" + result);
        if (result == null) {
            return;
        }

        //after any result the progress must be closed
        hideProgress();

        // Success here ends the seamless flow by finishing the activity; an error leaves the
        // screen open with an alert.
        if (result.isError()) {
            showAlert(result.getErrorMessage());
        } else {
            getActivity().finish();
        }
    }

    /**
     * Shows progress again before finishSeamless; onCheckResult hides it when the answer arrives.
     */
    private void completePinRequest(String passcode) {
        logger.debug("finishSeamless");
        showProgress();
        ((IbKeyChallengeModel) getModel()).finishSeamless(passcode);
    }

    @Override
    public void onNamePlateClicked() {
        // The fifth counted tap opens LoginOptionsActivity through the counter's action.
        loginTapCounter.tap();
        logger.debug("Challenge/namePlate is clicked. count = " + loginTapCounter.getCount());
    }

    /**
     * In PIN_SEAMLESS mode starts the seamless authentication with the seamless link.
     */
    public void startSeamless() {
        logger.debug("IbKeyChallengeController.startSeamless() challengeMode=" + challengeMode);

        // Does nothing outside PIN_SEAMLESS. The model comes from getSeamlessController, so an
        // expired model is renewed before startSeamless, and the answer arrives in
        // onStartSeamlessResult.
        if (challengeMode == ChallengeMode.PIN_SEAMLESS) {
            String seamlessAuthUrl = params.getSeamlessAuthUrl();
            long timestamp = params.getNotificationTime();
            logger.debug(" seamlessAuthUrl=" + seamlessAuthUrl + "; seamlessArrivalTime=" + timestamp);
            showProgress();
            IbKeyChallengeModel ibKeyModel = getSeamlessController();
            ibKeyModel.startSeamless(seamlessAuthUrl, timestamp);
        }
    }

    /** Callback from the ChallengeFragment.*/
    @Override
    public void onGenerate(String pin, String challenge) {
        if (validateCredentials(pin, challenge)) {
            // in Contact Us mode the PIN is stored as token and the activity closes.
            if (ChallengeMode.CONTACT_US_PIN == challengeMode) {
                // The PIN is saved in the token store and no passcode is requested.
                saveAuthToken(pin);
                getActivity().finish();
                return;
            }

            // showProgress returning false means a progress is already shown, so this request is
            // dropped.
            if (showProgress()) {
                IbKeyChallengeModel ibKeyModel = getSeamlessController();

                // The challenge sent depends on the mode: PIN_SEAMLESS uses the model's seamless
                // challenge, modes that require a challenge use the one from params, and any other
                // mode keeps what the user typed.
                if (challengeMode == ChallengeMode.PIN_SEAMLESS) {
                    challenge = ibKeyModel.getSeamlessChallenge();
                } else if (challengeMode.requiresChallenge()) {
                    challenge = params.getChallenge();
                }
                // We send generate request only if we aren't in the process of generating another passcode.

                if (PersistentSettings.instance.isLogEnabled()) { // challenge is logged only when logging is enabled
                    logger.debug("IbKeyChallengeController.onPasscodeOrLoginClicked() challengeMode=" + challengeMode + "; challengeForAuth=" + challenge);
                }
                // The answer arrives in onChallengeResult, which hides the progress shown above.
                ibKeyModel.generate(pin, challenge);
            } else {
                logger.warning("IbKeyChallengeController.onPasscodeOrLoginClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            //Just to show the errors on the screen.
            challengeFragment.pinValidity(pinValidity);
            challengeFragment.challengeValidity(challengeValidity);
        }
    }

    /**
     * Renews the model if it expired, and the processor attaches this controller as listener on
     * the new one. setModel stores the result, so later getModel calls and pending callbacks use
     * the same instance. It serves both startSeamless and onGenerate.
     */
    private IbKeyChallengeModel getSeamlessController() {
        IbKeyChallengeModel ibKeyChallengeModel = (IbKeyChallengeModel) renewModelIfExpired(getModel(), new Processor() {
            @Override
            public Object process(Object p) {
                return attachListener((IbKeyChallengeModel) p);
            }

            public Boolean attachListener(IbKeyChallengeModel newModel) {
                newModel.setListener(IbKeyChallengeController.this);
                return true;
            }
        });

        setModel(ibKeyChallengeModel);
        return ibKeyChallengeModel;
    }

    private void saveAuthToken(String authToken) {
        AppSettings.instance().getTokenStore().saveToken(authToken);
    }

    @Override
    public void onAddEnableUserClicked() {
        challengeFragment.clearPasscode();
        challengeFragment.clearPin();
        getActivity().startActivity(new Intent(getActivity(), IbKeyEnableUserActivity.class));
    }

    @Override
    public void onChangePinClicked() {
        challengeFragment.clearPasscode();
        challengeFragment.clearPin();
        IbKeyChangePinActivity.startIbKeyChangePinActivity(getActivity());
    }

    @Override
    public void onChangeDeviceClicked() {
        // Requests authentication with true and no passcode, then closes the activity.
        DsaAuthUtil.authenticate(true, null, this);
        getActivity().finish();
    }

    @Override
    public void onReadOnlyClicked() {
        // Only PIN mode offers read-only entry. The activity closes, the pending auth session is
        // cancelled, and the login subscription is told; other modes just log it as unexpected.
        if (challengeMode == ChallengeMode.PIN) {
            getActivity().finish();
            Control.getInstance().getConnection().authSession().cancelPending();
            AppInstance.instance().getLoginSubscription().onB2fRo();
        } else {
            AppLog.logUnexpected("IbKeyChallengeController.onEnterReadOnlyClicked(), but m_challengeMode is not PIN. Something is wrong, because it should not happened.");
        }
    }

    @Override
    public void onPositiveButtonClicked(int id) {
        // The positive button of a shown alert behaves like a back press on the activity.
        getActivity().onBackPressed();
    }

    @Override
    public void onChangeDevice() {
        Control.getInstance().changeDevice();
    }

    @Override
    public void onAuthCodeSubmit(String authCode) {
        // The auth code goes straight to the login subscription, without the challenge model.
        AppInstance.instance().getLoginSubscription().submitAuthResponse(authCode);
    }

    @Override
    public void onNegativeButtonClicked(int id) {
        // not in use
    }

    /**
     * Its uid is the creation time in milliseconds, returned by callUid.
     */
    private class FingerprintCallback implements FingerprintAuthCallback {
        private long uid;

        public FingerprintCallback() {
            this.uid = System.currentTimeMillis();
        }

        @Override
        public void authSucceedWithFingerprint(long uid) {
            logger.debug("IFingerprintAuthCallback.authSucceedWithFingerprint() uid=" + uid);
            // On success the stored value is decrypted and passed to onGenerate as the PIN with an
            // empty challenge, so it goes through the same validation and request path as a typed
            // PIN. A value that fails to decrypt is removed from storage.
            String encrypted = ((IbKeyChallengeModel) getModel()).getStorage().get("encryptedAccess");
            if (null != encrypted) {
                String decrypted = Crypto.decrypt(encrypted);
                if (AppLog.isNotEmpty(decrypted)) {
                    logger.log("proceed with decrypted", true);
                    onGenerate(decrypted, "");
                } else {
                    logger.log("unable to decrypt");
                    ((IbKeyChallengeModel) getModel()).getStorage().put("encryptedAccess", (String) null);
                }
            } else {
                logger.debug("no encrypted");
            }
        }

        @Override
        public void authSucceedWithPin(long uid) {
            // A PIN fallback or a failure is only logged; the user can still type the PIN into the
            // fragment.
            logger.log("IFingerprintAuthCallback.authSucceedWithPin() uid=" + uid);
        }

        @Override
        public void authFailed(String errorMsg, long uid, boolean forNoneFingerToken) {
            logger.log("IFingerprintAuthCallback.authFailed() errorMsg=" + errorMsg + "; uid=" + uid + "; tryAuthWithNoneFingerTokens=" + forNoneFingerToken);
        }

        @Override
        public long callUid() {
            return uid;
        }
    }
}
