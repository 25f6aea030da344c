package atws.activity.ibkey.changepin;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.i18n.LocalizedStrings;
import atws.validation.ValidationStatus;

import com.ib.ibkey.ValidationResult;
import com.ib.ibkey.model.IbKeyController;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.listener.ControllerListener;
import com.ib.net.Processor;

import java.util.List;

/**
 * Acts as both the fragment's submit callback and the model's result listener.
 */
class IbKeyChangePinController extends IbKeyFragmentController implements IbKeyChangePinFragment.PinChangeListener, ControllerListener {

    private IbKeyChangePinFragment fragment;
    private ValidationResult usernameError;
    private ValidationResult passwordError;
    private ValidationResult currentPinError;
    private ValidationResult newPinError;

    @Override protected IbKeyInfo createModel() {
        return getController();
    }

    @Override protected String getIdPrefix() {
        return IbKeyController.ID_PREFIX;
    }

    protected IbKeyController getController() {
        return getLocalizedResources().getController(getTransactionId());
    }

    IbKeyChangePinController(Bundle savedInstanceState, IbKeyActivity activity, final int contentLayoutId) {
        super(savedInstanceState, activity, contentLayoutId);
        initFragment(savedInstanceState, contentLayoutId);
    }

    /**
     * The listener is bound again on every call. A fragment recreated by the fragment manager
     * comes back without it, and submitPinChange would then have no target.
     */
    private void ensureFragment() {
        if (fragment == null) {
            fragment = new IbKeyChangePinFragment();
        }
        fragment.setOnIbKeyChangePinFragmentListener(this);
    }

    /**
     * The fragment is added under the tag "changePin" only on first creation. After a restore, the
     * tagged instance is reused, so a second copy is not stacked.
     */
    private void initFragment(Bundle savedInstanceState, int contentLayoutId) {
        if (savedInstanceState == null) {
            ensureFragment();
            getFragmentManager().beginTransaction().add(contentLayoutId, fragment, "changePin").commit();
        } else {
            List<Fragment> fragments = getFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment frag : fragments) {
                    if (frag != null && "changePin".equals(frag.getTag())) {
                        fragment = (IbKeyChangePinFragment) frag;
                        ensureFragment();
                    }
                }
            } else {
                ensureFragment();
                getFragmentManager().beginTransaction().add(contentLayoutId, fragment, "changePin").commit();
            }
        }
    }

    /**
     * The model reports results only while this controller is resumed.
     */
    @Override
    protected void resumeUpdates() {
        ((IbKeyController) getModel()).setListener(this);
    }

    @Override
    protected void pauseUpdates() {
        ((IbKeyController) getModel()).setListener((ControllerListener) null);
    }

    /**
     * Every check runs, with no short-circuit, so all four results are stored for reporting. If
     * the new PIN equals the current one, the result is NOT_CHANGED and the validator is skipped.
     */
    private boolean validateFields(String username, String password, String currentPIN, String newPIN) {
        usernameError = ((IbKeyController) getModel()).getValidator().validateUsername(username);
        passwordError = ((IbKeyController) getModel()).getValidator().validatePassword(password);
        currentPinError = ((IbKeyController) getModel()).getValidator().validatePin(currentPIN);
        newPinError = currentPIN != null && currentPIN.equals(newPIN) ? ValidationStatus.NOT_CHANGED :
                ((IbKeyController) getModel()).getValidator().validatePin(newPIN);

        return usernameError == ValidationStatus.VALID && passwordError == ValidationStatus.VALID && currentPinError == ValidationStatus.VALID && newPinError == ValidationStatus.VALID;
    }

    @Override
    public void submitPinChange(String username, String password, String currentPIN, String newPIN) {
        if (validateFields(username, password, currentPIN, newPIN)) {
            // Guards against double submission while a request is already in progress.
            if (isPinRequestHandled()) {
                // An expired model is replaced, and the new one gets this listener before
                // changePin runs. Otherwise the result would not arrive here.
                setModel((IbKeyController) renewModelIfExpired(getModel(), new Processor<IbKeyController, Boolean>() {
                    @Override public Boolean process(IbKeyController model) {
                        model.setListener(IbKeyChangePinController.this);
                        return true;
                    }
                }));

                ((IbKeyController) getModel()).changePin(username, password, currentPIN, newPIN);
            } else {
                logger.warning("IbKeyChangePinController.submitPinChange() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            // Every field gets its own result, including VALID ones.
            fragment.usernameValidity(usernameError);
            fragment.passwordValidity(passwordError);
            fragment.currentPinValidity(currentPinError);
            fragment.newPinValidity(newPinError);
        }
    }

    @Override
    public void onPositiveButtonClicked2(int requestId) {
        getActivity2().finish();
    }

    @Override public void onCheckResult(IbKeyInfo.IbKeyResult result) {
        // A null result is ignored, and the progress indicator stays visible.
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.hasError()) {
            // Any error closes the activity. The error code only fills the request-id argument,
            // which the handler ignores.
            onPositiveButtonClicked2(result.errorCode());
        } else {
            showSuccessAlert();
        }
    }

    private void showSuccessAlert() {
        showAlert(
                0,
                LocalizedStrings.getString(R.string.IBKEY_CHANGE_PIN_SUCCEEDED),
                null,
                IbKeyAlertFragment.successImage(),
                R.string.DONE,
                0);
    }

    @Override
    public void onNegativeButtonClicked(int requestId) {
    }
}
