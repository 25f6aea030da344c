/*
 * Handles key recovery after a device identifier change by filling in the hooks of
 * IbKeyRecoveryBaseController. It supplies the recovery-check model for the transaction, a start
 * fragment with the identifier-changed message and the launch of the matching recovery activity.
 * Its clearPendingState hook clears the persisted activation-pending flag. When the user leaves
 * the flow by back or cancel, a dismissal flag separate from the local-data recovery flag is
 * stored.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.persistent.PersistentSettings;

import com.ib.ibkey.model.ModelBase;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.RecoveryCheckModel;

class IbKeyUuidRecoveryController extends IbKeyRecoveryBaseController {

    @Override
    protected IbKeyInfo getController() {
        return getUuidRecoveryController();
    }

    @Override
    protected String getKeyType() {
        return RecoveryCheckModel.KEY;
    }

    protected ModelBase getUuidRecoveryController() {
        return getModelProvider().getRecoveryCheckModelFor(getTransactionId());
    }

    IbKeyUuidRecoveryController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, Bundle args) {
        super(savedInstanceState, activity, containerId, args);
    }

    @Override
    protected IbKeyStartRecoveryFragment createRecoveryFragment() {
        return IbKeyStartRecoveryFragment.createFragment(R.string.IBKEY_RECOVERY_UUID_CHANGED);
    }

    @Override
    protected void clearPendingState() {
        PersistentSettings.instance.ibKeyActivationPending(false);
    }

    @Override
    protected void startRecoveryActivity(boolean justDeleted) {
        IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(getActivity(), justDeleted);
    }

    @Override
    public IbKeyFragmentController.PinResult handleBack() {
        IbKeyFragmentController.PinResult pinResult = super.handleBack();
        // If the base controller did not handle the back press, the dismissal is recorded and the
        // result becomes HANDLED_AND_BACK.
        if (!pinResult.handled) {
            PersistentSettings.instance.ibKeyUuidRecoveryDismissed(true);
            pinResult = IbKeyFragmentController.PinResult.HANDLED_AND_BACK;
        }
        return pinResult;
    }

    @Override
    public void onCancelRecovery() {
        // The dismissal flag is set before the base cancel logic runs.
        PersistentSettings.instance.ibKeyUuidRecoveryDismissed(true);
        super.onCancelRecovery();
    }
}
