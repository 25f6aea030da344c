/*
 * Drives the debug activation-error screen as a fragment controller: it shows IbKeyErrorsFragment
 * in the container, receives the chosen error through ErrorSelectionListener and passes it on to
 * onCheckResult. When another fragment has replaced the list, the back key or the alert's positive
 * button puts the list back instead of leaving. After recreation, fragments are found again by the
 * tags "errors" and "alert", and their listeners are set again because the fragments keep them in
 * plain fields.
 */
package atws.activity.debug.ibkey;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.ibkey.IbKeyError;

import com.ib.ibkey.IbKeyItem;
import com.ib.ibkey.model.IbKeyInfo;

class IbKeyErrorsController extends IbKeyFragmentController implements IbKeyErrorsFragment.ErrorSelectionListener {

    /**
     * Key built from DBG_ERROR and returned by getIdPrefix.
     */
    private static final String ERRORS_TAG = IbKeyInfo.createKey("DBG_ERROR");

    private IbKeyErrorsFragment errorsFragment;
    private IbKeyAlertFragment alertFragment2;

    @Override
    public PinResult handleBack() {
        PinResult result = super.handleBack();
        if (!result.handled) {
            // This applies only when the list is not shown: back then restores the list and is
            // reported as handled without leaving the screen.
            if( errorsFragment == null || !errorsFragment.isAdded()) {
                regenerateTransactionId();
                result = PinResult.HANDLED_AND_NOTBACK;
            }
        }
        return result;
    }

    @Override
    protected String getIdPrefix() {
        return ERRORS_TAG;
    }

    IbKeyErrorsController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);

        // On first creation the list is added. On restore the framework recreates the fragments,
        // so they are looked up by tag instead of being added a second time.
        if (savedInstanceState == null) {
            errorsFragment = new IbKeyErrorsFragment();
            getFragmentManager().beginTransaction()
                    .add(containerId, errorsFragment, "errors")
                    .commit();
        } else {
            final FragmentManager fragmentManager = getFragmentManager();
            errorsFragment = (IbKeyErrorsFragment) fragmentManager.findFragmentByTag("errors");
            alertFragment2 = (IbKeyAlertFragment) fragmentManager.findFragmentByTag("alert");
            if (alertFragment2 != null) {
                alertFragment2.setOnIbKeyAlertFragmentListener(this);
            }
        }
        if (errorsFragment != null) {
            errorsFragment.setOnIbKeyErrorsFragmentListener(this);
        }
    }

    private void regenerateTransactionId() {
        // Creates the list lazily, for example when the restored state held no "errors" fragment,
        // and sets its listener before adding it.
        if (errorsFragment == null) {
            errorsFragment = new IbKeyErrorsFragment();
            errorsFragment.setOnIbKeyErrorsFragmentListener(this);
        }
        addFragment(errorsFragment, "errors");
    }

    @Override
    public void onErrorSelected(IbKeyError item) {
        onCheckResult((IbKeyItem)item);
    }

    @Override
    public void onPositiveButtonClicked(int id) {
        regenerateTransactionId();
    }

    @Override
    public void onNegativeButtonClicked(int id) {

    }

    @Override
    protected void resumeUpdates() {

    }

    @Override
    protected void pauseUpdates() {

    }

    @Override
    protected IbKeyInfo createModel() {
        return null;
    }
}
