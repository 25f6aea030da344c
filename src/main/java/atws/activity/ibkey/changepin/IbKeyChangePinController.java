/*
 * Drives the PIN-change screen. It attaches the change-PIN fragment, takes the four submitted
 * values from it and checks them with the password model's validator. If every check passes it
 * calls changePin on the model; otherwise it sends each field's error back to the fragment. The
 * model reports back through onCheckResult only while this controller is its listener, which is
 * from resumeUpdates until pauseUpdates. The result hides the progress indicator and shows an
 * error or a success alert.
 */
package atws.activity.ibkey.changepin;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.resources.ResourceStrings;

import com.ib.ibkey.IbKeyValidationError;
import com.ib.ibkey.model.PasswordModelBase;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.listener.ControllerListener;
import com.ib.net.Processor;

import java.util.List;

class IbKeyChangePinController extends IbKeyFragmentController implements IbKeyChangePinFragment.PinChangeListener, ControllerListener {

    private IbKeyChangePinFragment fragment;
    /**
     * Results of the last validateFields call, one per field; they are read only when validation
     * fails, so that each input can be marked separately.
     */
    private IbKeyValidationError usernameError;
    private IbKeyValidationError passwordError;
    private IbKeyValidationError currentPinError;
    private IbKeyValidationError newPinError;

    /**
     * The base class's model is the password model looked up for this transaction id, so later
     * casts of getModel() to PasswordModelBase depend on this.
     */
    @Override protected IbKeyInfo createModel() {
        return getController();
    }

    @Override protected String getIdPrefix() {
        return PasswordModelBase.KEY;
    }

    protected PasswordModelBase getController() {
        return getModelProvider().getPasswordModelFor(getTransactionId());
    }

    IbKeyChangePinController(Bundle savedInstanceState, IbKeyActivity activity, final int contentLayoutId) {
        super(savedInstanceState, activity, contentLayoutId);
        initFragment(savedInstanceState, contentLayoutId);
    }

    /**
     * Both paths set this controller as the fragment's listener. A fragment rebuilt by the
     * FragmentManager starts with its listener field unset and could not submit without it.
     */
    private void ensureFragment() {
        if (fragment == null) {
            fragment = new IbKeyChangePinFragment();
        }
        fragment.setOnIbKeyChangePinFragmentListener(this);
    }

    private void initFragment(Bundle savedInstanceState, int contentLayoutId) {
        // On a first start the fragment is created and added under the tag "changePin". After
        // recreation the FragmentManager has already restored it, so it is looked up by that tag;
        // adding again would stack a second copy.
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
                // If no fragment list is returned, a fresh fragment is added as on a first start.
                ensureFragment();
                getFragmentManager().beginTransaction().add(contentLayoutId, fragment, "changePin").commit();
            }
        }
    }

    /**
     * The listener is set only while the screen is updating; pauseUpdates clears it, so results
     * that arrive meanwhile are not delivered here.
     */
    @Override
    protected void resumeUpdates() {
        ((PasswordModelBase) getModel()).setListener(this);
    }

    @Override
    protected void pauseUpdates() {
        ((PasswordModelBase) getModel()).setListener((ControllerListener) null);
    }

    private boolean validateFields(String username, String password, String currentPIN, String newPIN) {
        usernameError = ((PasswordModelBase) getModel()).getValidator().validateUsername(username);
        passwordError = ((PasswordModelBase) getModel()).getValidator().validatePassword(password);
        currentPinError = ((PasswordModelBase) getModel()).getValidator().validatePin(currentPIN);
        // An identical current and new PIN (for example "1234" and "1234") gives NOT_CHANGED
        // without asking the validator; a null current PIN skips this check.
        newPinError = currentPIN != null && currentPIN.equals(newPIN) ? IbKeyValidationError.NOT_CHANGED :
                ((PasswordModelBase) getModel()).getValidator().validatePin(newPIN);

        // All four results are computed before this test, so every field gets its own state rather
        // than only the first failure.
        return usernameError == IbKeyValidationError.NO_ERROR && passwordError == IbKeyValidationError.NO_ERROR && currentPinError == IbKeyValidationError.NO_ERROR && newPinError == IbKeyValidationError.NO_ERROR;
    }

    @Override
    public void submitPinChange(String username, String password, String currentPIN, String newPIN) {
        if (validateFields(username, password, currentPIN, newPIN)) {
            // A false result means a progress fragment already exists, so a repeated click is only
            // logged and no second request is sent.
            if (showProgress()) {
                // renewModelIfExpired may hand back a different model; the processor makes this
                // controller its listener so the result still arrives. changePin then runs on
                // getModel(), which is the renewed model after setModel.
                setModel((PasswordModelBase) renewModelIfExpired(getModel(), new Processor<PasswordModelBase, Boolean>() {
                    @Override public Boolean process(PasswordModelBase model) {
                        model.setListener(IbKeyChangePinController.this);
                        return true;
                    }
                }));

                ((PasswordModelBase) getModel()).changePin(username, password, currentPIN, newPIN);
            } else {
                logger.warning("IbKeyChangePinController.submitPinChange() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            fragment.usernameValidity(usernameError);
            fragment.passwordValidity(passwordError);
            fragment.currentPinValidity(currentPinError);
            fragment.newPinValidity(newPinError);
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestId) {
        getActivity().finish();
    }

    @Override public void onCheckResult(IbKeyInfo.Result result) {
        // A null result is ignored and the progress indicator stays visible.
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.isError()) {
            // The error is shown; its button closes the activity.
            showError(result.getErrorCode(), 0, false);
        } else {
            showSuccessAlert();
        }
    }

    /**
     * Request id 0 with a DONE button; onPositiveButtonClicked finishes the activity whatever the
     * id.
     */
    private void showSuccessAlert() {
        showAlert(
                0,
                ResourceStrings.getString(R.string.IBKEY_CHANGE_PIN_SUCCEEDED),
                null,
                IbKeyAlertFragment.successImage(),
                R.string.DONE,
                0);
    }

    /**
     * Dismissing with the negative button leaves the screen open.
     */
    @Override
    public void onNegativeButtonClicked(int requestId) {
    }
}
