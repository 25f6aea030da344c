package atws.activity.ibkey;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import AlvoVik.ActivationError;

import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import atws.app.R;
import atws.ibkey.IbKeyError;
import atws.ibkey.IbKeyModelProvider;
import atws.shared.auth.token.TokenAuth;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.ui.AlertDialogFragment;

import com.ib.fingerprint.FingerprintAuthCallback;
import com.ib.ibkey.IbKeyItem;
import com.ib.ibkey.IbKeyLogger;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.RecoveryHelper;
import com.ib.net.Processor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives one authenticator screen: owns the screen's model (bound to a transaction id that survives
 * recreation), puts the screen's fragments into the activity's container and shows the common
 * progress, alert and PIN entry steps over them.
 */
public abstract class IbKeyFragmentController<M extends IbKeyInfo> implements IbKeyAlertFragment.OnIbKeyAlertFragmentListener,
        AlertDialogFragment.AlertDialogListener {
    private static final String TRANSACTION_ID = "atws.ibkey.transactionId";
    private static final String PIN_REQUEST = "atws.ibkey.pinRequest";
    private static final String PIN_BACK_STACK = "atws.ibkey.pinBackStack";
    private static final String PROGRESS_TAG = "ibkeyProgress";
    static final String ALERT_TAG = "alert";
    static final String PIN_TAG = "pin";
    private static final AtomicInteger s_counter = new AtomicInteger();

    protected final IbKeyLogger logger;
    private final IbKeyActivity m_activity;
    private final int m_containerId;
    private final Bundle m_arguments;
    private String m_transactionId;
    private M m_model;
    private int m_pinRequestId = -1;
    private int m_pinBackStackId = -1;

    /**
     * Result of a back press: whether the controller took it and whether the activity may still
     * go back.
     */
    public static class PinResult {
        public static final PinResult NOTHANDLED_AND_BACK = new PinResult(false, true);
        public static final PinResult HANDLED_AND_BACK = new PinResult(true, true);
        public static final PinResult HANDLED_AND_NOTBACK = new PinResult(true, false);

        public final boolean handled;
        public final boolean allowsBack;

        private PinResult(boolean handled, boolean allowsBack) {
            this.handled = handled;
            this.allowsBack = allowsBack;
        }
    }

    protected IbKeyFragmentController(Bundle savedState, IbKeyActivity activity, int containerId) {
        this(savedState, activity, containerId, null);
    }

    protected IbKeyFragmentController(Bundle savedState, IbKeyActivity activity, int containerId, Bundle arguments) {
        m_activity = activity;
        m_containerId = containerId;
        m_arguments = arguments != null ? arguments : new Bundle();
        logger = new IbKeyLogger(getClass().getSimpleName());
        if (savedState != null) {
            m_transactionId = savedState.getString(TRANSACTION_ID);
            m_pinRequestId = savedState.getInt(PIN_REQUEST, -1);
            m_pinBackStackId = savedState.getInt(PIN_BACK_STACK, -1);
            // Restored alert and PIN fragments report to this controller again.
            Fragment alert = getFragmentManager().findFragmentByTag(ALERT_TAG);
            if (alert instanceof IbKeyAlertFragment) {
                ((IbKeyAlertFragment) alert).setOnIbKeyAlertFragmentListener(this);
            }
            Fragment pin = getFragmentManager().findFragmentByTag(PIN_TAG);
            if (pin instanceof IbKeyAlertFragment) {
                ((IbKeyAlertFragment) pin).setOnIbKeyAlertFragmentListener(this);
            }
        }
        if (m_transactionId == null) {
            m_transactionId = newTransactionId();
        }
    }

    /** Prefix of this screen's transaction ids; models created for it match it. */
    protected abstract String getIdPrefix();

    protected abstract M createModel();

    /** Attaches the controller to its model while the screen is resumed. */
    protected abstract void resumeUpdates();

    protected abstract void pauseUpdates();

    private String newTransactionId() {
        return getIdPrefix() + "_" + System.currentTimeMillis() + "_" + s_counter.incrementAndGet();
    }

    public String getTransactionId() {
        return m_transactionId;
    }

    public IbKeyModelProvider getModelProvider() {
        return IbKeyModelProvider.instance();
    }

    public IbKeyActivity getActivity() {
        return m_activity;
    }

    public FragmentManager getFragmentManager() {
        return m_activity.getSupportFragmentManager();
    }

    public Bundle getArguments() {
        return m_arguments;
    }

    protected int getContainerId() {
        return m_containerId;
    }

    public M getModel() {
        if (m_model == null) {
            m_model = createModel();
        }
        return m_model;
    }

    public void setModel(M model) {
        m_model = model;
    }

    /**
     * Returns the model, or a new one under a new transaction id when it expired; the processor
     * prepares the new model, for example attaches the listener.
     */
    protected M renewModelIfExpired(M model, Processor<M, Boolean> processor) {
        if (model != null && !model.isExpired()) {
            return model;
        }
        logger.log("model expired, creating a new one", true);
        m_transactionId = newTransactionId();
        M newModel = createModel();
        if (newModel != null) {
            processor.process(newModel);
        }
        return newModel;
    }

    public void onResume() {
        resumeUpdates();
    }

    public void onPause() {
        pauseUpdates();
    }

    public void onDestroy(boolean isFinishing) {
        if (isFinishing && m_model != null) {
            m_model.destroy();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(TRANSACTION_ID, m_transactionId);
        outState.putInt(PIN_REQUEST, m_pinRequestId);
        outState.putInt(PIN_BACK_STACK, m_pinBackStackId);
        onSaveInstanceStateInternal(outState);
    }

    protected void onSaveInstanceStateInternal(Bundle outState) {
    }

    /** The result of an activity started for this screen. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Back is blocked while a request runs; an open PIN entry is cancelled. Everything else is
     * left to the subclass and to the activity.
     */
    public PinResult handleBack() {
        if (isProgressShown()) {
            return PinResult.HANDLED_AND_NOTBACK;
        }
        if (m_pinRequestId >= 0) {
            int requestId = m_pinRequestId;
            closePinRequest();
            isPinRequestHandled(requestId);
            return PinResult.HANDLED_AND_NOTBACK;
        }
        return PinResult.NOTHANDLED_AND_BACK;
    }

    // ---- fragments ----

    /**
     * Shows the fragment as the screen's only content, dropping the steps shown over it. Returns
     * the transaction's id.
     */
    protected int addFragment(Fragment fragment, String tag) {
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return addFragment(fragment, tag, false);
    }

    protected int addFragment(Fragment fragment, String tag, boolean addToBackStack) {
        return replaceFragment(fragment, tag, addToBackStack, null);
    }

    protected int replaceFragment(Fragment fragment, String tag, boolean addToBackStack, String backStackName) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(m_containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(backStackName);
        }
        return transaction.commitAllowingStateLoss();
    }

    private boolean hasContent() {
        return getFragmentManager().findFragmentById(m_containerId) != null;
    }

    // ---- progress ----

    /**
     * Shows the progress indicator; false when it is already shown, so a second request is not sent.
     */
    protected boolean showProgress() {
        if (isProgressShown()) {
            return false;
        }
        getFragmentManager().beginTransaction().add(android.R.id.content, new ProgressFragment(), PROGRESS_TAG).commitNowAllowingStateLoss();
        return true;
    }

    protected void hideProgress() {
        Fragment progress = getFragmentManager().findFragmentByTag(PROGRESS_TAG);
        if (progress != null) {
            getFragmentManager().beginTransaction().remove(progress).commitNowAllowingStateLoss();
        }
    }

    protected boolean isProgressShown() {
        return getFragmentManager().findFragmentByTag(PROGRESS_TAG) != null;
    }

    /**
     * Blocks the screen while a request runs.
     */
    public static class ProgressFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setClickable(true);
            frame.setBackgroundColor(0x66000000);
            frame.addView(new ProgressBar(inflater.getContext()), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return frame;
        }
    }

    // ---- alerts ----

    /** The id of the alert on screen, or -1. */
    protected int getAlertId() {
        Fragment alert = getFragmentManager().findFragmentByTag(ALERT_TAG);
        return alert instanceof IbKeyAlertFragment && alert.isAdded() ? ((IbKeyAlertFragment) alert).getAlertId() : -1;
    }

    protected void showAlert(String message) {
        showAlert(0, ResourceStrings.getString(R.string.ERROR), message, IbKeyAlertFragment.errorImage(), R.string.OK, 0);
    }

    protected void showAlert(int id, String title, String text, int image, int okId, int cancelId) {
        showAlertInternal(id, true, 0, false, title, text, null, image, 0, okId, cancelId);
    }

    protected void showAlert(int id, boolean cancelable, String title, String text, int image, int okId, int cancelId) {
        showAlertInternal(id, cancelable, 0, false, title, text, null, image, 0, okId, cancelId);
    }

    protected void showAlert(int id, int screenTitleId, boolean emphasized, String title, String text, String note, int image, int okId, int cancelId) {
        showAlertInternal(id, true, screenTitleId, emphasized, title, text, note, image, 0, okId, cancelId);
    }

    /**
     * Shows a full-screen alert over the content.
     *
     * @param cancelable    back closes the alert like its cancel button
     * @param screenTitleId title the activity shows with the alert, 0 keeps the current one
     * @param emphasized    the title is shown large, as a result headline
     * @param imageTintAttr theme attribute of the image's tint, 0 for none
     * @param okId          text of the action button
     * @param cancelId      text of the cancel button, 0 for none
     */
    protected int showAlertInternal(int id, boolean cancelable, int screenTitleId, boolean emphasized, String title, String text,
                                    String note, int image, int imageTintAttr, int okId, int cancelId) {
        IbKeyAlertFragment alert = IbKeyAlertFragment.createFragment(id, cancelable, emphasized, title, text, note, image, imageTintAttr, okId, cancelId);
        alert.setOnIbKeyAlertFragmentListener(this);
        // The alert sets the title whenever it shows, so a rebuilt screen keeps it too.
        alert.getArguments().putInt(IbKeyBaseFragment.TITLE, screenTitleId);
        boolean onBackStack = alertsOnBackStack() && hasContent();
        int backStackId = replaceFragment(alert, ALERT_TAG, onBackStack, null);
        return onBackStack ? backStackId : -1;
    }

    /** The alert's back stack entry, -1 when it replaced the content. */
    protected int showAlert(int id, boolean cancelable, int screenTitleId, String title, String text, String note, int image, int okId, int cancelId) {
        return showAlertInternal(id, cancelable, screenTitleId, false, title, text, note, image, 0, okId, cancelId);
    }

    protected int showErrorAlert(ActivationError error, int id, boolean cancelable, int screenTitleId, String title, int okId, int cancelId) {
        IbKeyError item = new IbKeyError(error == null ? ActivationError.ERROR : error);
        return showAlertInternal(id, cancelable, screenTitleId, false, title, item.getDescription(), null, IbKeyAlertFragment.errorImage(), 0, okId, cancelId);
    }

    /** A dialog of showAlertDialog is on screen. */
    protected boolean isAlertDialogVisible() {
        Fragment dialog = getFragmentManager().findFragmentByTag("alertDialog");
        return dialog != null && dialog.isAdded() && !dialog.isRemoving();
    }

    /** A dialog asking the user to confirm; the answer arrives in onDialogClick. */
    protected void showAlertDialog(String title, String message, String positive, String negative) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(AlertDialogFragment.createFragmentBundle(0, title, message, positive, negative));
        dialog.setOnAlertDialogFragmentListener(this);
        dialog.show(getFragmentManager(), "alertDialog");
    }

    @Override
    public void onDialogClick(int id, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogCancel(int id, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismiss(int id, DialogInterface dialog) {
    }

    /** Alerts go over the content, which back shows again; otherwise they replace it. */
    protected boolean alertsOnBackStack() {
        return true;
    }

    /** Shows the error of an SDK call under the header. */
    protected void showErrorAlert(IbKeyItem error, int id, String header, int okId, int cancelId) {
        showAlert(id, header, error.getDescription(), IbKeyAlertFragment.errorImage(), okId, cancelId);
    }

    protected void showError(ActivationError error, int id, boolean cancelable) {
        IbKeyError item = new IbKeyError(error == null ? ActivationError.ERROR : error);
        showAlertInternal(id, cancelable, 0, false, ResourceStrings.getString(R.string.ERROR), item.getDescription(), null,
                IbKeyAlertFragment.errorImage(), 0, R.string.OK, 0);
    }

    /**
     * An SDK call failed: its error is shown.
     */
    public void onCheckResult(IbKeyItem error) {
        showErrorAlert(error, 0, ResourceStrings.getString(R.string.ERROR), R.string.OK, 0);
    }

    private void closeAlert() {
        Fragment alert = getFragmentManager().findFragmentByTag(ALERT_TAG);
        if (alert != null) {
            if (!getFragmentManager().popBackStackImmediate()) {
                getFragmentManager().beginTransaction().remove(alert).commitNowAllowingStateLoss();
            }
        }
    }

    @Override
    public void onAction(int id) {
        if (m_pinRequestId >= 0 && id == m_pinRequestId) {
            return;
        }
        onPositiveButtonClicked(id);
    }

    @Override
    public void onCancel(int id) {
        if (m_pinRequestId >= 0 && id == m_pinRequestId) {
            closePinRequest();
            isPinRequestHandled(id);
            return;
        }
        onNegativeButtonClicked(id);
    }

    @Override
    public void onInput(int id, String text) {
        if (id == m_pinRequestId) {
            int backStackId = m_pinBackStackId;
            if (backStackId < 0) {
                // A PIN entry shown as the screen's only content stays until the result replaces it.
                m_pinRequestId = -1;
            } else {
                m_pinRequestId = -1;
                m_pinBackStackId = -1;
            }
            onAlertCallback(id, backStackId, text);
        }
    }

    /** The alert's action button: by default the alert closes. */
    public void onPositiveButtonClicked(int id) {
        closeAlert();
    }

    /** The alert's cancel button: by default the alert closes. */
    public void onNegativeButtonClicked(int id) {
        closeAlert();
    }

    // ---- PIN entry ----

    protected void requestPin(int requestId, boolean cancelable, int screenTitleId, int titleId, int buttonId) {
        requestPinInternal(requestId, cancelable, screenTitleId, titleId, buttonId, 0, false, null);
    }

    protected void requestPin(int requestId, boolean cancelable, int titleId, int buttonId, boolean fingerprint, String message) {
        requestPinInternal(requestId, cancelable, 0, titleId, buttonId, 0, fingerprint, message);
    }

    protected void requestPin(int requestId, boolean cancelable, int screenTitleId, int titleId, int buttonId, boolean fingerprint, String message) {
        requestPinInternal(requestId, cancelable, screenTitleId, titleId, buttonId, 0, fingerprint, message);
    }

    /**
     * Asks for the PIN. The PIN arrives in onAlertCallback(requestId, backStackId, pin), where
     * backStackId is the PIN entry's back stack entry (-1 when it is the screen's only content); a
     * cancel arrives in isPinRequestHandled(requestId).
     *
     * @param buttonColorId colour of the submit button, 0 for the theme's
     * @param fingerprint   offer the fingerprint instead of typing, when it is set up
     * @param message       text shown under the title, or null
     */
    protected void requestPinInternal(int requestId, boolean cancelable, int screenTitleId, int titleId, int buttonId,
                                      int buttonColorId, boolean fingerprint, String message) {
        IbKeyAlertFragment pinFragment = IbKeyAlertFragment.createPinFragment(requestId, cancelable, ResourceStrings.getString(titleId),
                message, buttonId, buttonColorId);
        pinFragment.setOnIbKeyAlertFragmentListener(this);
        pinFragment.getArguments().putInt(IbKeyBaseFragment.TITLE, screenTitleId);
        m_pinRequestId = requestId;
        boolean content = hasContent();
        int backStackId = replaceFragment(pinFragment, PIN_TAG, content, null);
        m_pinBackStackId = content ? backStackId : -1;
    }

    private void closePinRequest() {
        if (m_pinBackStackId >= 0) {
            getFragmentManager().popBackStackImmediate(m_pinBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            Fragment pin = getFragmentManager().findFragmentByTag(PIN_TAG);
            if (pin != null) {
                getFragmentManager().beginTransaction().remove(pin).commitNowAllowingStateLoss();
            }
        }
        m_pinRequestId = -1;
        m_pinBackStackId = -1;
    }

    /**
     * The user typed the PIN of a request, or a text into an alert.
     */
    protected void onAlertCallback(int requestId, int backStackId, String text) {
        logger.warning("unexpected input for request " + requestId);
    }

    /**
     * The PIN request was cancelled. With nothing left on the screen the activity closes.
     */
    protected boolean isPinRequestHandled(int requestId) {
        if (!hasContent()) {
            m_activity.finish();
        }
        return true;
    }

    protected TokenAuth createFingerprintAuthController(FragmentManager fm, FingerprintAuthCallback callback) {
        return new TokenAuth(fm, callback);
    }

    // ---- start ----

    /**
     * When the authenticator's device id changed, or its data was lost while the server can still
     * restore it, the recovery screen opens unless the user dismissed it before.
     */
    public static void startMigrationOrRecoveryIfNeeded(IbKeyActivity activity) {
        RecoveryHelper.syncUuidChange();
        IbKeyInfo.report(false);
        PersistentSettings settings = PersistentSettings.instance;
        if (RecoveryHelper.isRecoveryMode()) {
            if (!settings.ibKeyUuidRecoveryDismissed()) {
                IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(activity, false);
            }
        } else if (RecoveryHelper.AUTO_CHECK) {
            RecoveryHelper.checkRecoveryIfNeeded();
            if (RecoveryHelper.isRecoveryAllowed() && !settings.ibKeyRecoveryDismissed()) {
                IbKeyRecoveryActivity.startIbKeyRecoveryActivity(activity, false);
            }
        }
    }
}
