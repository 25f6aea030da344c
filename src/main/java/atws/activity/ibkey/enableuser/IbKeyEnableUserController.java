/*
 * Runs the flow that enables a user on this device by swapping fragments in one container: it
 * starts on a streamline or instructions screen, depending on the activity's streamline mode, then
 * moves through second-factor choice and entry, phone selection or entry, and PIN activation from
 * the base controller. Fragments report user actions through the listener interfaces this class
 * implements. The EnableUserModel reports results through the EnableUserListener callbacks, and
 * each callback hides the progress indicator before showing the next screen. The cached fragment
 * fields and the auth-token list are the shared state, and after re-creation they are recovered
 * from the FragmentManager by tag and from the saved bundle. When showProgress returns false, the
 * requested action is dropped.
 */
package atws.activity.ibkey.enableuser;

import AlvoVik.SecondFactorType;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;

import utils.AppLog;

import atws.activity.base.ActivityCollapser;
import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.login.LoginActivity;
import atws.app.AppInstance;
import atws.app.R;
import atws.shared.activity.login.SelectAuthFragment;
import atws.shared.auth.AuthLogic;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;

import com.google.android.material.snackbar.Snackbar;
import com.ib.auth.AuthToken;
import com.ib.ibkey.IbKeyItem;
import com.ib.ibkey.IbKeyValidationError;
import com.ib.ibkey.model.EnableUserModel;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.enableuser.EnableUserListener;
import com.ib.ibkey.model.phone.IbKeyPhone;

import java.util.ArrayList;
import java.util.List;

class IbKeyEnableUserController extends IbKeyEnableUserBaseController implements
        IbKeyAddPhoneFragment.PhoneActivationListener,
        IbKeyEnableUserInfoFragment.InfoFragmentListener,
        IbKeyEnableUserPhoneFragment.PhoneFragmentListener,
        IbKeyEnableUserStreamlineFragment.StreamlineFragmentListener,
        SecondFactorFragment.SecondFactorListener,
        SelectAuthFragment.SelectAuthListener,
        EnableUserListener {

    /**
     * Each fragment reference is cached so that showing a screen again reuses the same instance.
     * Each is null until the screen is first built or until restoreFragments finds it by tag.
     */
    private IbKeyEnableUserInfoFragment infoFragment;
    private IbKeyEnableUserStreamlineFragment streamlineFragment;

    private IbKeyEnableUserPhoneFragment phoneFragment;
    private IbKeyAddPhoneFragment addPhoneFragment;

    private SecondFactorFragment secondFactorFragment;
    private SelectAuthFragment selectAuthFragment;

    /**
     * The second-factor options received from the model. The list feeds the selection dialog, and
     * its size tells the second-factor screen whether another option exists (size greater than 1).
     * It is saved and restored under "atws.auth.second_factor.list".
     */
    private ArrayList<AuthToken> authTokens;

    @Override
    protected IbKeyInfo getController() {
        return getKeyController();
    }

    @Override
    protected String getKeyType() {
        return EnableUserModel.KEY;
    }

    /**
     * Looks up the model cached for this controller's transaction id. Calls such as registeredUser
     * read it through here, while other calls cast getModel instead.
     */
    protected EnableUserModel getKeyController() {
        return getModelProvider().getPasswordModelCacheFor(getTransactionId());
    }

    @Override
    protected int getTitleResId() {
        return IbKeyEnableUserActivity.isStreamlineMode(getActivity()) ? R.string.LOGIN : IbKeyEnableUserActivity.getDefTitle();
    }

    @Override
    protected String getLongTitle() {
        // Replaces every double space in the resolved title with a single space.
        return ResourceStrings.getString(R.string.IBKEY_ENABLE_USER_LOGIN_LONG_TITLE, "${companyNameLong}")
                .replace("  ", " ");
    }

    @Override
    protected int getButtonTextResId() {
        return isStreamlineMode() ? R.string.LOG_IN : R.string.CONTINUE;
    }

    IbKeyEnableUserController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        AppLog.debug("IbKeyEnableUserController<>");
        restoreFragments(savedInstanceState, containerId);
    }

    @Override
    protected IbKeyEnableUserActivationFragment createActivationFragment() {
        IbKeyEnableUserActivationFragment keyEnableUserActivationFragment = new IbKeyEnableUserActivationFragment();
        EnableUserModel keyController = getKeyController();
        // The user counts as the first user when the model has no registered user yet. This flag
        // selects the first-user note, and needsPin selects the PIN-guidelines text; 0 is passed
        // in place of any text that does not apply.
        boolean isFirstUser = keyController.registeredUser() == null;
        boolean isPINGuidilenes = ((EnableUserModel) getModel()).needsPin();

        Bundle bundle = IbKeyEnableUserActivationFragment.createBundle(
                IbKeyEnableUserActivity.isStreamlineMode(getActivity()) ? R.string.IBKEY_PIN : IbKeyEnableUserActivity.getDefTitle(),
                isFirstUser,
                isPINGuidilenes,
                R.string.ACTIVATE,
                    isPINGuidilenes ? R.string.IBKEY_PIN_GUIDELINES_CONTENT : 0,
                    isFirstUser ? R.string.IBKEY_ENABLE_USER_NOTE_FIRSTUSER : 0);
        keyEnableUserActivationFragment.setArguments(bundle);
        return keyEnableUserActivationFragment;
    }

    @Override
    protected boolean isActivationAllowed(IbKeyValidationError locationError,
                                          IbKeyValidationError locationAndPinError) {
        // Activation needs the combined location-and-PIN check to pass. A location-only error is
        // tolerated once a user is registered. Example: locationError is not NO_ERROR,
        // locationAndPinError is NO_ERROR and a registered user exists, so the result is true;
        // with no registered user it is false.
        return (locationAndPinError == IbKeyValidationError.NO_ERROR && (locationError == IbKeyValidationError.NO_ERROR || getKeyController().registeredUser() != null));
    }

    private void initInfoFragment() {
        // Arguments are built only when the fragment is first created, so a reused or restored
        // instance keeps its original texts. The listener is set on every call because a restored
        // fragment comes back without one.
        if (infoFragment == null) {
            boolean isPinGuidelines = ((EnableUserModel) getModel()).needsPin();
            boolean isStreamlineMode = isStreamlineMode();

            infoFragment = new IbKeyEnableUserInfoFragment();
            // The text is one of four strings, chosen by mode and needsPin. For example,
            // streamline mode with needsPin true gives the FIRSTUSER_EARL instructions, and
            // non-streamline mode with needsPin false gives ADDITIONALUSER_SIMPLIFIED.
            Bundle args = IbKeyEnableUserInfoFragment.createBundle(
                    isStreamlineMode ? R.string.INSTRUCTIONS : IbKeyEnableUserActivity.getDefTitle(),
                    isStreamlineMode ?
                            (isPinGuidelines
                                    ? R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_EARL
                                    : R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_EARL
                            )
                            :
                            (isPinGuidelines
                                    ? R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_SIMPLIFIED
                                    : R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_SIMPLIFIED
                            )
            );
            infoFragment.setArguments(args);
        }
        infoFragment.setOnIbKeyEnableUserInfoFragmentListener(this);
    }

    private void initStreamlineFragment() {
        if (streamlineFragment == null) {
            streamlineFragment = new IbKeyEnableUserStreamlineFragment();
        }
        streamlineFragment.setFragmentListener(this);
    }

    private void showSecondFactor(SecondFactorType secondFactorType, String qrData, Bitmap qrBitmap) {
        AppLog.debug("initSecondFactorFragment() secondFactorType=" + secondFactorType + "; secondFactorFragment=" + secondFactorFragment);

        // A non-null type always builds a new fragment with fresh QR data. A null type reuses the
        // current fragment, and only when none exists is one built with a null type.
        // onSecondFactorSelected clears the field so that the next prompt is rebuilt.
        if (secondFactorFragment == null || secondFactorType != null) {
            secondFactorFragment = new SecondFactorFragment();
            Bundle bundle = SecondFactorFragment.createBundle(secondFactorType, qrData, qrBitmap, authTokens != null && authTokens.size() > 1);
            secondFactorFragment.setArguments(bundle);
        }
        secondFactorFragment.setOnSecondFactorFragmentListener(this);

        showFragment(secondFactorFragment, "secondFactor");
    }

    private void showPhoneFragment() {
        if (Build.VERSION.SDK_INT < 23) {
            // hiding keyboard if still shown
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0, null);
        }

        initPhoneFragment();
        showFragment(phoneFragment, "phone");
    }

    private void initPhoneFragment() {
        if (phoneFragment == null) {
            phoneFragment = new IbKeyEnableUserPhoneFragment();
        }
        // The phone list is reloaded from the model on every show, so a reused fragment reflects
        // the model's current phones.
        phoneFragment.init(((EnableUserModel) getModel()).phones());
        phoneFragment.setOnIbKeyEnableUserPhoneFragmentListener(this);
    }

    private void initAddPhoneFragment() {
        if (addPhoneFragment == null) {
            addPhoneFragment = new IbKeyAddPhoneFragment();
        }
        addPhoneFragment.setOnIbKeyAddPhoneFragmentListener(this);
    }

    private void restoreFragments(Bundle savedInstanceState, int containerId) {
        // On a fresh start the initial screen is added. On re-creation the FragmentManager has
        // already restored the fragments, so each is looked up by the tag it was shown with and
        // gets this controller as its listener again. The info and phone fragments go through
        // their init methods, which also reapply the phone list.
        if (savedInstanceState == null) {
            showInitialFragment(containerId);
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            streamlineFragment = (IbKeyEnableUserStreamlineFragment) fragmentManager.findFragmentByTag("streamline");
            if (streamlineFragment != null) {
                streamlineFragment.setFragmentListener(this);
            }
            infoFragment = (IbKeyEnableUserInfoFragment) fragmentManager.findFragmentByTag("info");
            if (infoFragment != null) {
                initInfoFragment();
            }
            selectAuthFragment = (SelectAuthFragment) fragmentManager.findFragmentByTag("selectAuth");
            if (selectAuthFragment != null) {
                selectAuthFragment.setOnIbKeySelectAuthFragmentListener(this);
            }
            secondFactorFragment = (SecondFactorFragment) fragmentManager.findFragmentByTag("secondFactor");
            if (secondFactorFragment != null) {
                secondFactorFragment.setOnSecondFactorFragmentListener(this);
            }
            phoneFragment = (IbKeyEnableUserPhoneFragment) fragmentManager.findFragmentByTag("phone");
            if (phoneFragment != null) {
                initPhoneFragment();
            }
            addPhoneFragment = (IbKeyAddPhoneFragment) fragmentManager.findFragmentByTag("addPhone");
            if (addPhoneFragment != null) {
                initAddPhoneFragment();
            }
            // This is null when no token list had been received before the state was saved.
            authTokens = (ArrayList<AuthToken>) savedInstanceState.getSerializable("atws.auth.second_factor.list");
        }
    }

    private void showInitialFragment(int containerId) {
        // Streamline mode opens on the streamline screen, and any other mode opens on the info
        // screen.
        if (isStreamlineMode()) {
            showStreamlineFragment(containerId);
        } else {
            showInfoFragment(containerId);
        }
    }

    private boolean isStreamlineMode() {
        return IbKeyEnableUserActivity.isStreamlineMode(getActivity());
    }

    private void showStreamlineFragment(int containerId) {
        initStreamlineFragment();
        // The fragment is added under a tag so that restoreFragments and handleBack can find it
        // later.
        getFragmentManager().beginTransaction().add(containerId, streamlineFragment, "streamline").commit();
    }

    private void showInfoFragment(int containerId) {
        initInfoFragment();
        getFragmentManager().beginTransaction().add(containerId, infoFragment, "info").commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the list keeps the selection dialog contents and the more-than-one flag across
        // re-creation.
        outState.putSerializable("atws.auth.second_factor.list", authTokens);
    }

    @Override
    public IbKeyFragmentController.PinResult handleBack() {
        IbKeyFragmentController.PinResult pinResult = super.handleBack();
        // The steps here run only when the base controller did not handle the back press. The
        // add-phone screen, and the activation screen for a first user, both go back to the phone
        // list. In streamline mode, the info screen goes back to the streamline screen, and any
        // screen where streamline is not visible collapses to the login activity. A visible
        // streamline screen falls through to the base result.
        if (!pinResult.handled) {
            if ((addPhoneFragment != null && addPhoneFragment.isAdded()) ||
                    (activationFragment() != null && activationFragment().isAdded() && ((EnableUserModel) getModel()).registeredUser() == null)) {
                showPhoneFragment();
                // Dropping the add-phone fragment makes the next showAddPhoneFragment build a
                // fresh instance.
                addPhoneFragment = null;
                return IbKeyFragmentController.PinResult.HANDLED_AND_NOTBACK;
            }

            if (isStreamlineMode()) {
                if (infoFragment != null && infoFragment.isVisible()) {
                    initStreamlineFragment();
                    showFragment(streamlineFragment, "streamline");
                    return IbKeyFragmentController.PinResult.HANDLED_AND_NOTBACK;
                } else if (streamlineFragment == null || !streamlineFragment.isVisible()) {
                    ActivityCollapser.getInstance().collapseTo(getActivity(), LoginActivity.class);
                    return IbKeyFragmentController.PinResult.HANDLED_AND_NOTBACK;
                }
            }
        }
        return pinResult;
    }

    private void showSelectAuthFragment() {
        // The dialog is built only on the first call, from the token list at that moment. Later
        // calls, including "choose another", show that same instance again.
        if (selectAuthFragment == null) {
            selectAuthFragment = new SelectAuthFragment();
            selectAuthFragment.setArguments(SelectAuthFragment.createBundle(authTokens));
            selectAuthFragment.setOnIbKeySelectAuthFragmentListener(this);
        }

        selectAuthFragment.show(getFragmentManager(), "selectAuth");
    }

    @Override
    public void onKeyCancelled() {
        // In streamline mode, cancelling also logs out and resets the login manager before
        // exiting.
        if (isStreamlineMode()) {
            AuthLogic.logout(false);
            AppInstance.instance().resetLoginManager();
        }
        exit();
    }

    @Override
    public void onSecondFactorSelected(SelectAuthFragment fragment, AuthToken authToken) {
        AppLog.debug("onAuthTokenSelected() authToken=" + authToken);

        fragment.dismiss();
        // The selected token is sent to the model only when a progress indicator could be shown.
        // Clearing secondFactorFragment forces the next onLoginSecondFactor to build a new
        // second-factor screen.
        if (showProgress()) {
            secondFactorFragment = null;
            ((EnableUserModel) getModel()).selectAuthToken(authToken);
        } else {
            logger.warning("IbKeyEnableUserController.onAuthTokenSelected() ignored - progressFragment exist. fast clicks?");
        }
    }

    @Override
    public void showAddPhoneFragment() {
        initAddPhoneFragment();
        showFragment(addPhoneFragment, "addPhone");
    }

    @Override
    public void onPhoneActivation(IbKeyPhone phone) {
        // A phone with an empty number does not start activation. Instead, the add-phone screen
        // shows the "add phone number" message.
        if (AppLog.notNull(phone.number()).length() > 0) {
            if (showProgress()) {
                ((EnableUserModel) getModel()).activatePhone(phone);
            } else {
                logger.warning("IbKeyEnableUserController.onActivationClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            addPhoneFragment.phoneNumberValidity(ResourceStrings.getString(R.string.IBKEY_ADD_PHONE_NUMBER));
        }
    }

    @Override
    protected void showPhoneOrAddPhone() {
        List<IbKeyPhone> phones = ((EnableUserModel) getModel()).phones();
        // A null or empty phone list leads to the add-phone screen, and otherwise the list of
        // existing phones is shown.
        if (phones == null || phones.isEmpty()) {
            showAddPhoneFragment();
        } else {
            showPhoneFragment();
        }
    }

    @Override
    public void onSecondFactorListReceived(ArrayList<AuthToken> list) {
        hideProgress();
        authTokens = list;
        showSelectAuthFragment();
    }

    @Override
    public void onLoginSecondFactor(SecondFactorType secondFactorType, String qrData, Bitmap qrBitmap, String authError) {
        AppLog.debug("IbKeyEnableUserController.loginSecondFactor() secondFactorType=" + secondFactorType);
        hideProgress();
        showSecondFactor(secondFactorType, qrData, qrBitmap);
    }

    @Override
    public void onChooseAnotherClicked() {
        showSelectAuthFragment();
    }

    @Override
    public void onCancelled() {
        // Do nothing
    }

    @Override
    public void onSubmitClicked(SecondFactorType secondFactorType, String secondFactorResponseCode) {
        // The response code is first validated locally, and the result is always shown on the
        // second-factor screen. For an SMS code that passes, the code is stored on the model and
        // PIN activation opens with no server round trip. Any other type is submitted to the model
        // behind a progress indicator.
        IbKeyValidationError responseError = ((EnableUserModel) getModel()).getValidator().validateResponse(secondFactorResponseCode);
        secondFactorFragment.setResponseValidity(responseError);
        if (responseError == IbKeyValidationError.NO_ERROR) {
            if (secondFactorType == SecondFactorType.SMS) {
                ((EnableUserModel) getModel()).setSmsCode(secondFactorResponseCode);
                showActivation();
            } else {
                if (showProgress()) {
                    ((EnableUserModel) getModel()).submitSecondFactor(secondFactorType, secondFactorResponseCode);
                } else {
                    logger.warning("IbKeyEnableUserController.onSubmitClicked() ignored - progressFragment exist. fast clicks?");
                }
            }
        }
    }

    @Override
    public void onPhoneSendResult(EnableUserModel.PhoneResult response) {
        // A null response returns before hideProgress, so any progress indicator stays on screen.
        if (response == null) {
            return;
        }
        hideProgress();
        if (response.isError()) {
            showPhoneSendFailed(response.getError());
        } else {
            showPhoneSent(response.isFirstUser(), response.phoneNumber());
        }
    }

    private void showPhoneSent(boolean isFirstUser, String phoneNumber) {
        logger.log("sendPhoneOK", true);
        // This clears any SMS code that onSubmitClicked stored, so activation after a phone send
        // runs without one.
        getKeyController().setSmsCode(null);

        showActivation();
        Snackbar snackbar = Snackbar.make(
                getActivity().findViewById(getContainerId()),
                ResourceStrings.getString(R.string.IBKEY_ENABLE_USER_TARGET_PHONE, new Object[]{phoneNumber}),
                Snackbar.LENGTH_LONG);
        // The Edit action is offered only when a user is already registered. It returns to the
        // phone list and drops the add-phone fragment.
        if (!isFirstUser) {
            snackbar.setAction(R.string.EDIT, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhoneFragment();
                    addPhoneFragment = null;
                }
            });
        }
        snackbar.show();
    }

    private void showPhoneSendFailed(IbKeyItem error) {
        logger.err("sendPhoneFailed - " + error);
        // The alert carries action code 6, which onAlertAction turns into a back press.
        showErrorAlert(error, 6, ResourceStrings.getString(R.string.IBKEY_ENABLE_USER_SELECT_PHONE_FAILED), R.string.DONE, 0);
    }

    @Override
    public void onActivationResult(IbKeyInfo.Result result) {
        // A null result returns before hideProgress, just as a null phone response does.
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.isError()) {
            showActivationFailed(result.getError());
        } else {
            showActivationSucceeded();
        }
    }

    private void showActivationSucceeded() {
        logger.log("activationOK", true);
        // A successful activation clears the persisted activation-pending flag.
        PersistentSettings.instance.ibKeyActivationPending(false);

        boolean streamlineActivationMode = isStreamlineMode();
        // The alert carries action code 4. Streamline mode gets the key-app success texts and a
        // note, while other modes get the enable-user title and content with no note.
        showAlert(4,
                !streamlineActivationMode ? 0 : R.string.SPACE,
                streamlineActivationMode,
                streamlineActivationMode
                        ? ResourceStrings.getString(R.string.IBKEY_SUCCESSFULLY_ACTIVATED, "${keyApp}")
                        : ResourceStrings.getString(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE),
                streamlineActivationMode
                        ? ResourceStrings.getString(R.string.IBKEY_SUCCESS_HEADER)
                        : ResourceStrings.getString(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_CONTENT_2,
                                                "${companyName}"),
                streamlineActivationMode
                        ? ResourceStrings.getString(R.string.IBKEY_SUCCESS_NOTE, "${keyApp}")
                        :null,
                IbKeyAlertFragment.successImage(),
                R.string.DONE,
                0);
    }

    private void showActivationFailed(IbKeyItem error) {
        logger.err("activationFailed - " + error);
        String contentHeader = ResourceStrings.getString(R.string.IBKEY_ENABLE_USER_ACTIVATION_FAILED_TITLE);
        // For a first user the error alert is built from the error item. Otherwise a plain alert
        // shows the error's description. Both alerts carry code 5, which routes to a back press.
        if (getKeyController().registeredUser() == null) {
            showErrorAlert(error, 5, contentHeader, R.string.DONE, 0);
        } else {
            showAlert(5, contentHeader, error.getDescription(), IbKeyAlertFragment.errorImage(),
                    R.string.DONE, 0);
        }
    }

    @Override
    public void onAlertAction(int actionCode) {
        // Codes 3 to 6 all act as a back press, so closing those alerts follows the
        // handleBack routing.
        switch (actionCode) {
            case 3:
            case 4:
            case 5:
            case 6:
                getActivity().onBackPressed();
                break;
            default:
                super.onAlertAction(actionCode);
        }
    }

    @Override
    public void reloadInfoFragment() {
        initInfoFragment();
        showFragment(infoFragment, "info");
    }
}
