/*
 * Handles recovery after the key's local data is deleted by filling in the hooks of
 * IbKeyRecoveryBaseController: the recovery model for the transaction, a start fragment with the
 * local-data-deleted message, and the launch of the recovery activity. When the user leaves the
 * flow by back or cancel, the dismissal is stored persistently.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.persistent.PersistentSettings;

import com.ib.ibkey.model.ModelBase;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.RecoveryModel;

class IbKeyRecoveryController extends IbKeyRecoveryBaseController implements
        IbKeyEnableUserInfoFragment.InfoFragmentListener {

    @Override
    protected IbKeyInfo getController() {
        return getRecoveryController();
    }

    @Override
    protected String getKeyType() {
        return RecoveryModel.KEY;
    }

    protected ModelBase getRecoveryController() {
        return getModelProvider().getRecoveryModelFor(getTransactionId());
    }

    IbKeyRecoveryController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, Bundle args) {
        super(savedInstanceState, activity, containerId, args);
    }

    @Override
    protected IbKeyStartRecoveryFragment createRecoveryFragment() {
        return IbKeyStartRecoveryFragment.createFragment(R.string.IBKEY_RECOVERY_LOCAL_DATA_DELETED);
    }

    @Override
    protected void startRecoveryActivity(boolean justDeleted) {
        IbKeyRecoveryActivity.startIbKeyRecoveryActivity(getActivity(), justDeleted);
    }

    @Override
    public IbKeyFragmentController.PinResult handleBack() {
        IbKeyFragmentController.PinResult pinResult = super.handleBack();
        // If the base controller did not handle the back press, the dismissal is recorded and the
        // result becomes HANDLED_AND_BACK.
        if (!pinResult.handled) {
            PersistentSettings.instance.ibKeyRecoveryDismissed(true);
            pinResult = IbKeyFragmentController.PinResult.HANDLED_AND_BACK;
        }
        return pinResult;
    }

    @Override
    public void onCancelRecovery() {
        // The dismissal flag is set before the base cancel logic runs.
        PersistentSettings.instance.ibKeyRecoveryDismissed(true);
        super.onCancelRecovery();
    }
}
