/*
 * Builds the key app's debug screen and handles its actions: resetting the key, which is unlocked
 * by taps on the version row, and requesting a test push after PIN entry. The host creates an
 * IbKeyDebugFragment and registers itself as its listener, and button clicks come back through
 * IbKeyDebugListener. The model's listener is attached only between resumeUpdates and
 * pauseUpdates, and push results arrive in onCheckResult. pushBackStackId and resetAllowed are
 * kept across recreation through the saved-state bundle. Back handling uses pushBackStackId to
 * decide how far to unwind after a push result.
 */
package atws.activity.ibkey.debug;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import utils.DelayedAction;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.IbKeyFragmentHostController;
import atws.app.R;
import atws.shared.resources.ResourceStrings;
import atws.state.AppState;

import com.ib.net.Processor;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.IbKeyManager;

public class IbKeyDebugController extends IbKeyFragmentHostController implements IbKeyDebugFragment.IbKeyDebugListener, IbKeyManager.Listener {

    /**
     * Whether the reset button is enabled; switched on by resetDelay.
     */
    private boolean resetAllowed;
    /**
     * Back stack id to pop when leaving the push result, or -1 when there is none; it is set from
     * the PIN entry in onAlertCallback or from the result alert in onCheckResult.
     */
    private int pushBackStackId;
    /**
     * Counts version-row taps; it stays null when reset was already unlocked at setup, so later
     * taps do nothing.
     */
    private DelayedAction resetDelay;

    @Override
    protected Fragment createFragment() {
        return createDebugFragment();
    }

    protected IbKeyDebugFragment createDebugFragment() {
        // The push button is shown only when the model's storage holds a non-null
        // "GcmRegistrationId" value.
        return IbKeyDebugFragment.createFragment(
                0,
                "8.4.251",
                IbKeyInfo.getIdentifier(),
                (((IbKeyManager) getModel()).getStorage().get("GcmRegistrationId") != null));
    }

    @Override
    protected IbKeyInfo createModel() {
        // The model is the welcome model for this controller's transaction id, so a recreated
        // controller finds the same manager instance.
        return onBackCheckRequested();
    }

    @Override
    protected void setupFragment(Fragment fragment, Bundle savedInstanceStateParam) {
        IbKeyDebugFragment debugFrag = (IbKeyDebugFragment) fragment;
        setupDebugFragment(debugFrag, savedInstanceStateParam);
    }

    protected void setupDebugFragment(IbKeyDebugFragment ibKeyCheckFragment, Bundle savedInstanceState) {
        ibKeyCheckFragment.setOnIbKeyDebugFragmentListener(this);
        // A fresh start always locks reset; after recreation the saved flag is restored, so an
        // unlocked screen stays unlocked.
        if (savedInstanceState == null) {
            resetAllowed = false;
        } else {
            resetAllowed = savedInstanceState.getBoolean("IbKeyDebugController.allowResetIbKey");
        }
        // The flag is pushed to the fragment before its view may exist; the fragment stores it and
        // applies it when the button is created.
        ibKeyCheckFragment.allowResetIbKey(resetAllowed);
        if (!resetAllowed) {
            // Each onVersionClick tick feeds this action, and when it fires the reset button is
            // enabled; 5 and 2000L are passed to DelayedAction unchanged.
            resetDelay = new DelayedAction(5, new Runnable() {
                @Override
                public void run() {
                    resetAllowed = true;
                    // The fragment may be gone by the time the action fires, so the state is
                    // applied only to a live fragment.
                    if (getFragment() != null) {
                        ((IbKeyDebugFragment) getFragment()).allowResetIbKey(resetAllowed);
                    }
                }
            }, 2000L);
        }
        super.setupFragment(ibKeyCheckFragment, savedInstanceState);
    }

    @Override
    protected String getIdPrefix() {
        return IbKeyManager.ID_PREFIX;
    }

    protected IbKeyManager onBackCheckRequested() {
        return getModelProvider().getWelcomeModelFor(getTransactionId());
    }

    @Override
    protected void resumeUpdates() {
        ((IbKeyManager) getModel()).setListener(this);
    }

    @Override
    protected void pauseUpdates() {
        ((IbKeyManager) getModel()).setListener(null);
    }

    @Override
    protected void onSaveInstanceStateInternal(Bundle bundle) {
        super.onSaveInstanceStateInternal(bundle);
        // Both values are read back under these same keys, pushBackStackId in the constructor and
        // resetAllowed in setupDebugFragment.
        bundle.putInt("IbKeyDebugController.requestPushBackStackId", pushBackStackId);
        bundle.putBoolean("IbKeyDebugController.allowResetIbKey", resetAllowed);
    }

    protected IbKeyDebugController(Bundle savedInstanceState, IbKeyActivity activity, int bnCode) {
        super(savedInstanceState, activity, bnCode);
        if (savedInstanceState == null) {
            // -1 marks that no push flow is on the back stack; alertsOnBackStack and handleBack
            // test for >= 0.
            pushBackStackId = -1;
        } else {
            pushBackStackId = savedInstanceState.getInt("IbKeyDebugController.requestPushBackStackId", -1);
        }
    }

    /**
     * The push result goes over the PIN entry, which back pops with it; the reset's result replaces
     * the screen, so that back (NOTHANDLED_AND_BACK) leaves it.
     */
    @Override
    protected boolean alertsOnBackStack() {
        return pushBackStackId >= 0;
    }

    @Override
    public IbKeyFragmentController.PinResult handleBack() {
        IbKeyFragmentController.PinResult handled = super.handleBack();
        if (handled.handled) return handled;
        // Alert 14 is the push result alert shown in onCheckResult; alert 15, the reset result,
        // falls to the default case.
        switch (getAlertId()) {
            case 14:
                if (pushBackStackId >= 0) {
                    // Flag 1 pops inclusively, so the recorded entry and everything above it, such
                    // as the PIN entry and result alert, leave together. The id is then cleared so
                    // a second back is not routed here.
                    getFragmentManager().popBackStack(pushBackStackId, 1);
                    pushBackStackId = -1;
                    return IbKeyFragmentController.PinResult.HANDLED_AND_NOTBACK;
                }
                return IbKeyFragmentController.PinResult.HANDLED_AND_BACK;
            default:
                return IbKeyFragmentController.PinResult.NOTHANDLED_AND_BACK;
        }
    }

    @Override
    protected void onAlertCallback(int alertId, int backStackId, String pincode) {
        // showProgress returning false means a request is already running, so a second PIN
        // submission is dropped rather than starting another push.
        if (showProgress()) {
            pushBackStackId = backStackId;
            // If the model expired, the renewed manager gets this controller as listener through
            // the Processor before onPushRequested, so its result still reaches onCheckResult.
            setModel((IbKeyManager) renewModelIfExpired(getModel(), new Processor() {
                @Override
                public Object process(Object obj) {
                    return registerListener((IbKeyManager) obj);
                }

                public Boolean registerListener(IbKeyManager model) {
                    model.setListener(IbKeyDebugController.this);
                    return true;
                }
            }));
            ((IbKeyManager) getModel()).onPushRequested(pincode);
        } else {
            logger.warning("IbKeyDebugController.onRequestPinResult() for RequestPush is ignored - progressFragment exist. fast clicks?");
        }
    }

    private void resetIbKey() {
        ((IbKeyManager) getModel()).reset();

        // App state is cleared after the key reset so nothing built on the old key survives.
        AppState.clear();

        showAlert(15,
                ResourceStrings.getString(R.string.IBKEY_DEBUG_RESETIBKEY_SUCCESS_TITLE, "${keyApp}"),
                ResourceStrings.getString(R.string.IBKEY_DEBUG_RESETIBKEY_SUCCESS_MESSAGE, "${keyApp}"),
                IbKeyAlertFragment.warningImage(),
                R.string.DONE, 0);
    }

    @Override
    public void onDialogClick(int id, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Only the confirm button of the dialog opened by onResetIbKeyClick triggers the
                // reset; cancel just closes it.
                resetIbKey();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                logger.err("non supported: " + which);
                break;
        }
    }

    @Override
    public void onPositiveButtonClicked(final int id) {
        switch (id) {
            // Done on the push result (14) or reset result (15) goes through the activity's back
            // press, which reaches handleBack to unwind the flow.
            case 14:
            case 15:
                getActivity().onBackPressed();
                break;
            default:
                super.onPositiveButtonClicked(id);
                break;
        }
    }

    @Override
    public void onVersionClick() {
        if (resetDelay != null) {
            resetDelay.tick();
        }
    }

    @Override
    public void onResetIbKeyClick() {
        showAlertDialog(
                ResourceStrings.getString(R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_TITLE, "${keyApp}"),
                ResourceStrings.getString(R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_MESSAGE, "${keyApp}"),
                ResourceStrings.getString(R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_YES, "${keyApp}"),
                ResourceStrings.getString(R.string.CANCEL));
    }

    @Override
    public void onRequestPushClick() {
        // PIN request 6 leads, after submission, to onAlertCallback, which carries the PIN entry's
        // back stack id and the entered pincode.
        requestPin(6, true,
                R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL,
                R.string.IBKEY_DEBUG_REQUESTPUSH_DESCRIPTION,
                R.string.SUBMIT,
                true,
                null);
    }

    @Override
    public void onCheckResult(IbKeyInfo.Result result) {
        // A null result is ignored and leaves any progress showing.
        if (result == null) {
            return;
        }
        hideProgress();
        int callbackId;
        if (result.isError()) {
            callbackId = showErrorAlert(result.getErrorCode(),
                    14, true,
                    R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL,
                    ResourceStrings.getString(R.string.ERROR),
                    R.string.DONE, 0);
        } else {
            callbackId = showAlert(14, true,
                    R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL,
                    ResourceStrings.getString(R.string.IBKEY_DEBUG_REQUESTPUSH_SUCCESS_TITLE),
                    ResourceStrings.getString(R.string.IBKEY_DEBUG_REQUESTPUSH_SUCCESS_MESSAGE, "${keyApp}"),
                    null,
                    atws.activity.ibkey.IbKeyAlertFragment.successImage(),
                    R.string.DONE, 0);
        }
        // When no PIN entry id was recorded, the result alert's own id is used, so back still pops
        // at least the alert.
        if (pushBackStackId < 0) {
            pushBackStackId = callbackId;
        }
    }
}
