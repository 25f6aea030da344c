/*
 * Runs a PIN-gated screen that lists direct-debit requests and checks, lets the user authorize or
 * deny a request, and shows check details. It does this by swapping fragments and sending calls
 * through a DirectDebitModel, whose answers return through the onCheckResult overloads. Model
 * calls are first tried with a null PIN, which uses the current session. When the model refuses,
 * the controller opens a PIN dialog, and onAlertCallback repeats the call with the typed PIN. All
 * selection and list state lives in a Parcelable AccountListInfo that is saved and restored with
 * the instance state. After recreation, fragments are found again by tag and rebound to the new
 * controller.
 */
package atws.activity.ibkey.directdebit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import utils.AppLog;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.depositcheck.IbKeyCheckDetailsFragment;
import atws.app.R;
import atws.ibkey.check.CheckByIdAction;
import atws.ibkey.check.DdCheck;
import atws.directdebit.transaction.DdAccount;
import atws.directdebit.transaction.DdActionEvent;
import atws.directdebit.transaction.DdAuthorizeDenyRequestAction;
import atws.directdebit.transaction.DdGetRequestByIdAction;
import atws.directdebit.transaction.DdGetRequestsAction;
import atws.directdebit.transaction.DirectDebitModel;
import atws.directdebit.transaction.NestedTransaction;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import com.ib.ibkey.model.IbKeyInfo;
import com.ib.net.Processor;
import com.ib.session.EncryptedString;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Acts as the listener for the model and for the list, authorization, configuration and
 * third-party fragments. The numeric PIN request ids, alert ids and action types it handles are
 * matched case by case in the switch statements below.
 */
public class IbKeyDdController extends IbKeyFragmentController implements
        DirectDebitModel.DirectDebitListener,
        IbKeyDdAllRequestsFragment.AllRequestsListener,
        IbKeyDdAuthFragment.AuthListener,
        IbKeyDdConfigFragment.ConfigListener,
        IbKeyDdThirdpartyFragment.ThirdpartyListener {
    /**
     * Back-stack entry id handed over by the list PIN dialog (request 7). It is -1 when nothing is
     * pending. The first successful list result pops up to and including this entry, then sets the
     * field back to -1. The value is saved in the instance state.
     */
    private int requestsBackStackId = -1;
    private final int titleResId;
    private final int requestsMode;
    /**
     * Headless fragment kept under the tag "image" with setRetainInstance(true). It holds check
     * images keyed by raw timestamp, so images already fetched remain available when the
     * controller is recreated.
     */
    private ImageFragment imageFragment;
    /**
     * Elapsed-realtime value in milliseconds taken at the last pause. onResume compares it with
     * TIMEOUT.
     */
    private long timeStamp;

    /**
     * Holds every piece of selection and list state that must survive recreation. It is final: it
     * is either created fresh or taken from the saved bundle in the constructor.
     */
    private final AccountListInfo accountListInfo;

    private IbKeyDdAllRequestsFragment allRequestsFragment;
    private IbKeyDdConfigFragment configFragment;
    private IbKeyDdAuthFragment authFragment;
    private IbKeyCheckDetailsFragment checkDetailsFragment;

    /**
     * The model is the DirectDebitModel that the model provider returns for this controller's
     * transaction id.
     */
    @Override
    protected IbKeyInfo createModel() {
        return regenerateTransactionId();
    }

    /**
     * The arguments must carry TRANSACTION_TYPES, as set by createArguments. A missing key falls
     * back to 3, which also selects the title through resolveTitleResId.
     */
    public IbKeyDdController(Bundle savedInstanceState, IbKeyActivity activity, int rootId, int requestsMode, Bundle arguments) {
        super(savedInstanceState, activity, rootId, arguments);
        int type = arguments.getInt("TRANSACTION_TYPES", 3);
        titleResId = resolveTitleResId(type);
        this.requestsMode = requestsMode;

        // The image fragment is looked up before it is created, so a retained instance from before
        // recreation is reused and not added twice.
        FragmentManager fm = getFragmentManager();
        imageFragment = (ImageFragment) fm.findFragmentByTag("image");
        if (imageFragment == null) {
            imageFragment = new ImageFragment();
            imageFragment.setRetainInstance(true);

            fm.beginTransaction().add(imageFragment, "image").commit();
        }

        if (savedInstanceState == null) {
            // Long.MAX_VALUE makes elapsedRealtime() minus timeStamp negative, so the first resume
            // never counts as a timeout. onPause later replaces it with a real time.
            timeStamp = Long.MAX_VALUE;
            accountListInfo = new AccountListInfo(type);
            requestPin(7, true, titleResId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT);
        } else {
            timeStamp = savedInstanceState.getLong(PARAM_TIME_STAMP);
            accountListInfo = (AccountListInfo) savedInstanceState.getParcelable(PARAM_ACCOUNT_LIST_INFO);
            requestsBackStackId = savedInstanceState.getInt(PARAM_BACK_STACK_ID, requestsBackStackId);

            allRequestsFragment = (IbKeyDdAllRequestsFragment) fm.findFragmentByTag("requests");
            if (allRequestsFragment != null) {
                // getIntArray returns null when no expansion array was saved, which happens if the
                // list fragment was absent at save time.
                updateRequests(savedInstanceState.getIntArray(PARAM_EXPANDED_POSITIONS));
            }
            configFragment = (IbKeyDdConfigFragment) fm.findFragmentByTag("configuration");
            if (configFragment != null) {
                onNamePlateClicked();
            }
            authFragment = (IbKeyDdAuthFragment) fm.findFragmentByTag("authorization");
            if (authFragment != null) {
                updateAuthRequest(accountListInfo.getAuthRequest());
            }
            IbKeyDdThirdpartyFragment thirdpartyFragment = (IbKeyDdThirdpartyFragment) fm.findFragmentByTag("thirdparty");
            if (thirdpartyFragment != null) {
                thirdpartyFragment.setOnIbKeyDdThirdpartyFragmentListener(this);
            }
            checkDetailsFragment = (IbKeyCheckDetailsFragment) fm.findFragmentByTag("check");
            // Check details are refilled only when a check to show was saved. Otherwise the
            // fragment keeps whatever it already has.
            if (checkDetailsFragment != null && accountListInfo.getCheckToShow() != null) {
                updateCheckDetails(accountListInfo.getCheckToShow(), imageFragment);
            }
        }
    }

    /**
     * Builds the Bundle the constructor expects. The flags are read back under the same key, and
     * the constructor uses 3 when the key is missing.
     */
    public static Bundle createArguments(int flags) {
        Bundle argument = new Bundle();
        argument.putInt("TRANSACTION_TYPES", flags);
        return argument;
    }

    @Override
    protected String getIdPrefix() {
        return DirectDebitModel.DIRECT_DEBIT_TYPE;
    }

    /**
     * Looks up the model for the current transaction id through the model provider. createModel
     * uses it as its whole result.
     */
    protected DirectDebitModel regenerateTransactionId() {
        return getModelProvider().getTransactionFor(getTransactionId());
    }

    /**
     * Paired with pauseUpdates: the controller receives model results only between resume and
     * pause.
     */
    @Override
    protected void resumeUpdates() {
        ((DirectDebitModel) getModel()).setListener(this);
    }

    @Override
    protected void pauseUpdates() {
        ((DirectDebitModel) getModel()).setListener((DirectDebitModel.DirectDebitListener) null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes the screen if it stayed paused for longer than TIMEOUT. Example: paused at 100000
        // ms and resumed at 106000 ms gives 6000 > 5000, so the activity finishes. Resumed at
        // 103000 ms gives 3000, so the screen stays. elapsedRealtime counts from boot, so a time
        // stamp restored from the bundle still compares correctly.
        if (SystemClock.elapsedRealtime() - timeStamp > TIMEOUT) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        timeStamp = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onSaveInstanceStateInternal(Bundle outState) {
        // Keys match the ones the constructor reads on restore. Expanded positions are written
        // only when the list fragment exists.
        outState.putLong(PARAM_TIME_STAMP, timeStamp);
        outState.putParcelable(PARAM_ACCOUNT_LIST_INFO, accountListInfo);
        outState.putInt(PARAM_BACK_STACK_ID, requestsBackStackId);

        if (allRequestsFragment != null) {
            outState.putIntArray(PARAM_EXPANDED_POSITIONS, allRequestsFragment.getExpandedPositions());
        }
    }

    /**
     * The base class gets the first chance. Only an unhandled back falls through to the
     * controller's own rules, in this order: a visible auth fragment, then a visible check-details
     * fragment, then the current alert id.
     */
    @Override
    public PinResult handleBack() {
        PinResult result = super.handleBack();

        if (!result.handled) {
            if (authFragment != null && authFragment.isVisible()) {
                // Clearing the auth request keeps a later restore or result from treating the
                // closed request as still open.
                accountListInfo.setAuthRequest(null);
                result = PinResult.HANDLED_AND_BACK;
            } else if (checkDetailsFragment != null && checkDetailsFragment.isVisible()) {
                accountListInfo.setCheckToShow(null);
                result = PinResult.HANDLED_AND_BACK;
            } else {
                switch (getAlertId()) {
                    case 16:
                    case 17:
                    case 19:
                        getActivity().finish();
                        result = PinResult.HANDLED_AND_NOTBACK;
                        break;
                    case 18:
                        // Removes the authorization screen pushed under the name "authDeny" by
                        // authorizeRequest, together with everything above it.
                        getFragmentManager().popBackStack("authDeny", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        result = PinResult.HANDLED_AND_NOTBACK;

                        // Refreshes the request that was just decided, using the current session.
                        // On success it becomes the dirty update target, so the list marks it
                        // while onCheckResult for request-by-id is pending. allRequestsFragment
                        // must exist at this point. If the model refuses, the whole list is
                        // fetched again behind a PIN prompt.
                        if (((DirectDebitModel) getModel()).requestGetRequestById(accountListInfo.getAuthRequest().getRawTimestamp(), null)) {
                            accountListInfo.setRequestToUpdate(accountListInfo.getAuthRequest());
                            accountListInfo.setAuthRequest(null);
                            accountListInfo.getRequestToUpdate().setDirty(true);
                            allRequestsFragment.notifyDataItemChanged(accountListInfo.getRequestToUpdate());
                        } else {
                            requestPin(7, true, titleResId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                        }
                        break;
                    case 20:
                        result = PinResult.HANDLED_AND_BACK;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Receives the PIN dialog result and turns the request id into the matching model call with an
     * EncryptedString PIN. Before each call, onReviewClicked replaces an expired model and
     * attaches this controller, so the call below goes to the live model.
     */
    @Override
    protected void onAlertCallback(int requestId, int actionId, String pin) {
        switch (requestId) {
            case 7:
                // showProgress returning false means a progress view already exists, so this
                // duplicate PIN result is only logged and dropped.
                if (showProgress()) {
                    // actionId is kept so onCheckResult for the list can pop the back stack to
                    // this point once the list arrives.
                    requestsBackStackId = actionId;

                    onReviewClicked();
                    // The page size sent is the current loaded count: 5 at first, then 5 more
                    // after each successful load.
                    if (!((DirectDebitModel) getModel()).requestGetRequests(accountListInfo.getFilterTypes(), accountListInfo.getLoadedCount(), new EncryptedString(pin))) {
                        logger.debug("IbKeyDdModel.getRequests(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                    }
                } else {
                    logger.warning("IbKeyDdController.onRequestPinResult() for Get Requests ignored - progressFragment exist. fast clicks?");
                }
                break;
            case 8:
                // A negative actionId means there is no back-stack entry to pop.
                if (actionId >= 0) {
                    getFragmentManager().popBackStack(actionId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                onReviewClicked();
                // Retries the by-id fetch for the request recorded in requestToUpdate, which must
                // be set when this PIN prompt is shown.
                if (!((DirectDebitModel) getModel()).requestGetRequestById(accountListInfo.getRequestToUpdate().getRawTimestamp(), new EncryptedString(pin))) {
                    logger.debug("IbKeyDdModel.getRequestById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;
            case 9:
                if (showProgress()) {
                    onReviewClicked();
                    // The authorize or deny flag was stored by onAuthorize or onDeny just before
                    // the PIN prompt. The target is the stored auth request.
                    if (!((DirectDebitModel) getModel()).requestAuthorizeDeny(accountListInfo.isAuthorized(), accountListInfo.getAuthRequest(), new EncryptedString(pin))) {
                        logger.debug("IbKeyDdModel.authorizeDenyRequest(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                    }
                } else {
                    logger.warning("IbKeyDdController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
                }
                break;
            case 10:
                if (actionId >= 0) {
                    getFragmentManager().popBackStack(actionId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                onReviewClicked();
                // Same retry as request 8, but for the check recorded in checkToUpdate.
                if (!((DirectDebitModel) getModel()).requestGetCheckById(accountListInfo.getCheckToUpdate().getRawTimestamp(), new EncryptedString(pin))) {
                    logger.debug("IbKeyDdModel.getCheckById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;
            default:
                logger.debug("Unexpected PIN request id = " + requestId + " arrived.");
        }
    }

    @Override
    protected boolean isPinRequestHandled(int requestId) {
        switch (requestId) {
            case 7:
            case 9:
                break;
            case 8:
                if (accountListInfo.getAuthRequest() != null) {
                    accountListInfo.setAuthRequest(null);
                    getFragmentManager().popBackStack("authDeny", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                if (accountListInfo.getRequestToUpdate() != null) {
                    accountListInfo.getRequestToUpdate().setDirty(false);
                    allRequestsFragment.notifyDataItemChanged(accountListInfo.getRequestToUpdate());
                    accountListInfo.setRequestToUpdate(null);
                } else {
                    logger.debug("Get PIN is cancelled for GetRequestById, but requestToUpdate is null. This is a contradicting state and should not happen.");
                }
                return true;
            case 10:
                if (accountListInfo.getCheckToShow() != null) {
                    accountListInfo.setCheckToShow(null);
                    // Pops the check-details screen through the normal back handling. checkToShow
                    // is cleared first, so handleBack does not clear it a second time.
                    handleBack();
                }
                if (accountListInfo.getCheckToUpdate() != null) {
                    accountListInfo.getCheckToUpdate().setDirty(false);
                    allRequestsFragment.notifyDataItemChanged(accountListInfo.getCheckToUpdate());
                    accountListInfo.setCheckToUpdate(null);
                } else {
                    logger.debug("Get PIN is cancelled for GetCheckById, but checkToShow is null. This is a contradicting state and should not happen.");
                }
                break;
            default:
                logger.debug("Unexpected PIN request id = " + requestId + " arrived in Direct Debit onRequestPinCancelled(...).");
        }
        return super.isPinRequestHandled(requestId);
    }

    /**
     * Type 3 and any unknown value share the same title. Unknown values also log an error.
     */
    private int resolveTitleResId(int type) {
        switch (type) {
            case 1:
                return R.string.IBKEY_DIRECTDEBIT_TITLE;
            case 2:
                return R.string.IBKEY_DIRECTDEBIT_TITLE_CHECK;
            case 3:
                return R.string.IBKEY_DIRECTDEBIT_TITLE_BOTH_2;
            default:
                AppLog.error("DirectDebit Controller is created, but neither DirectDebit nor DepositCheck is in transactionTypeFlags.");
                return R.string.IBKEY_DIRECTDEBIT_TITLE_BOTH_2;
        }
    }

    /**
     * renewModelIfExpired receives a Processor that attaches this controller as listener to the
     * model it hands back. The returned model is then installed with setModel, so later getModel
     * calls reach the renewed instance.
     */
    private void onReviewClicked() {
        setModel((DirectDebitModel) renewModelIfExpired(getModel(), new Processor() {
            @Override
            public Object process(Object objs) {
                return attachListener((DirectDebitModel) objs);
            }

            public Boolean attachListener(DirectDebitModel objs) {
                objs.setListener(IbKeyDdController.this);
                return Boolean.valueOf(true);
            }
        }));
    }

    /**
     * Applies the current filter first. Data is set only after the accounts have arrived, and the
     * listener is bound in every case.
     */
    private void updateRequests(int... expandedPositions) {
        allRequestsFragment.setFilteredTypes(accountListInfo.getFilterTypes());
        if (accountListInfo.getAccounts() != null) {
            allRequestsFragment.setDataItems(accountListInfo.getAccounts(), expandedPositions);
        }
        allRequestsFragment.setOnIbKeyDirectDebitRequestsFragmentListener(this);
    }

    /**
     * The configuration fragment receives only accounts that have requests, as filtered and cached
     * by AccountListInfo.
     */
    private void onNamePlateClicked() {
        configFragment.setOnIbKeyDirectDebitConfigFragmentListener(this);
        if (accountListInfo.getFilteredAccounts() != null) {
            configFragment.setAccounts(accountListInfo.getFilteredAccounts());
        }
    }

    private void updateAuthRequest(NestedTransaction authRequest) {
        authFragment.setRequest(authRequest);
        authFragment.setOnIbKeyDirectDebitRequestsFragmentListener(this);
    }

    /**
     * checkImages is null when the retained image fragment holds nothing for this timestamp. The
     * details fragment then gets the check without images.
     */
    private void updateCheckDetails(DdCheck check, ImageFragment imageFragment) {
        ImageFragment.CheckImage checkImages = imageFragment.getCheckImages(check.getRawTimestamp());
        checkDetailsFragment.setCheck(check, checkImages);
    }

    /**
     * Creates the list fragment on the first successful load, starting with no rows expanded, and
     * adds it under the tag "requests" that the constructor looks up.
     */
    private void onBackCheckRequested() {
        allRequestsFragment = IbKeyDdAllRequestsFragment.createFragment(titleResId, requestsMode);
        updateRequests(new int[0]);
        addFragment(allRequestsFragment, "requests");
    }

    /**
     * Reuses the existing configuration fragment if there is one, then refreshes its accounts
     * before adding it.
     */
    private void showConfig() {
        if (configFragment == null) {
            configFragment = new IbKeyDdConfigFragment();
        }
        onNamePlateClicked();
        addFragment(configFragment, "configuration", true);
    }

    /**
     * Opens the authorization screen only when a fresh copy of the request can be fetched with the
     * current session. The request is stored both as the auth target and as the update target, and
     * marked dirty until onCheckResult replaces its data. The screen replaces the current one
     * under the back-stack name "authDeny", which handleBack and isPinRequestHandled pop. If the
     * model refuses, a list PIN prompt follows.
     */
    private void authorizeRequest(NestedTransaction request) {
        if (((DirectDebitModel) getModel()).requestGetRequestById(request.getRawTimestamp(), null)) {
            accountListInfo.setAuthRequest(request);
            accountListInfo.setRequestToUpdate(request);
            request.setDirty(true);
            allRequestsFragment.notifyDataItemChanged(request);

            authFragment = IbKeyDdAuthFragment.createFragment(request.getParent().getDisplayName());
            updateAuthRequest(request);

            replaceFragment(authFragment, "authorization", true, "authDeny");
        } else {
            requestPin(7, true, titleResId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
        }
    }

    /**
     * There are three cases. A complete check with cached images opens at once. Otherwise, if a
     * by-id fetch starts on the current session, the details open right away with whatever images
     * exist (possibly null), and the result updates them later. If neither works, the user is sent
     * to the list PIN prompt.
     */
    private void showCheck(DdCheck check) {
        ImageFragment.CheckImage checkImages = imageFragment.getCheckImages(check.getRawTimestamp());
        if (check.isComplete() && checkImages != null) {
            if (checkDetailsFragment == null) {
                checkDetailsFragment = IbKeyCheckDetailsFragment.createFragment();
            }
            accountListInfo.setCheckToShow(check);
            checkDetailsFragment.setCheck(check, checkImages);

            addFragment(checkDetailsFragment, "check", true);
        } else if (((DirectDebitModel) getModel()).requestGetCheckById(check.getRawTimestamp(), null)) {
            accountListInfo.setCheckToShow(check);
            accountListInfo.setCheckToUpdate(check);
            check.setDirty(true);
            allRequestsFragment.notifyDataItemChanged(check);
            if (checkDetailsFragment == null) {
                checkDetailsFragment = IbKeyCheckDetailsFragment.createFragment();
            }
            checkDetailsFragment.setCheck(check, checkImages);
            addFragment(checkDetailsFragment, "check", true);
        } else {
            requestPin(7, true, titleResId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
        }
    }

    /**
     * Closes the activity and shows the model's title as a toast.
     */
    private void finishAndOpenAccountManagement() {
        getActivity().finish();
        ViewUtils.showToast(((DirectDebitModel) getModel()).getTitle());
    }

    /**
     * The dialog fragment is shown under the tag "thirdparty", which the constructor uses to
     * rebind its listener after recreation.
     */
    private void showThirdpartyFragment() {
        IbKeyDdThirdpartyFragment fragment = new IbKeyDdThirdpartyFragment();
        fragment.setOnIbKeyDdThirdpartyFragmentListener(this);
        fragment.show(getFragmentManager(), "thirdparty");
    }

    @Override
    public void onPositiveButtonClicked(int alertId) {
        // Alerts 16 through 19 go through the activity's back press, which reaches handleBack and
        // its per-alert handling. Alert 20 closes the screen directly.
        switch (alertId) {
            case 16:
            case 17:
            case 18:
            case 19:
                getActivity().onBackPressed();
                break;
            case 20:
                finishAndOpenAccountManagement();
                break;
            default:
                super.onPositiveButtonClicked(alertId);
        }
    }

    @Override
    public void onItemClick(DdActionEvent event, View view) {
        // Action types not listed here are ignored.
        switch (event.getActionType()) {
            case 5:
                showConfig();
                break;
            case 3:
                authorizeRequest((NestedTransaction) event);
                break;
            case 6:
                // Loads the next page with the current session. If the model refuses, the list PIN
                // prompt is used.
                if (((DirectDebitModel) getModel()).requestGetRequests(accountListInfo.getFilterTypes(), accountListInfo.getLoadedCount(), null)) {
                    showProgress();
                } else {
                    requestPin(7, true, titleResId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
                break;
            case 9:
                showCheck((DdCheck) event);
                break;
        }
    }

    @Override
    public void onConfigClicked() {
        showConfig();
    }

    @Override
    public void onTypeSelected(int flags) {
        // Picking the current filter again does nothing.
        if (accountListInfo.getFilterTypes() == flags) {
            return;
        }

        accountListInfo.setFilterTypes(flags);
        // A server fetch is needed only when the new filter contains a type that has not been
        // loaded yet. Example: available types 1 and new flags 3 give ~1 & 3 = 2, which is not 0,
        // so a fetch starts. Available types 3 and new flags 1 give ~3 & 1 = 0, so the list is
        // only filtered locally.
        int mask = ~accountListInfo.getAvailableTypes();
        if ((mask & accountListInfo.getFilterTypes()) != 0) {
            if (((DirectDebitModel) getModel()).requestGetRequests(accountListInfo.getFilterTypes(), accountListInfo.getLoadedCount(), null)) {
                showProgress();
            } else {
                requestPin(7, true, titleResId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
            }
        } else {
            allRequestsFragment.setFilteredTypes(accountListInfo.getFilterTypes());
        }
    }

    @Override
    public void onAccountClick(DdAccount account, View view) {
        // Any account click shows alert 20, whose positive button closes the screen through
        // onPositiveButtonClicked.
        showAlert(20, true, ResourceStrings.getString(R.string.IBKEY_DIRECTDEBIT_SIGNUP_TITLE),
                ResourceStrings.getString(R.string.IBKEY_DIRECTDEBIT_SIGNUP_CONTENT), IbKeyAlertFragment.signupImage(), R.string.SIGN_UP, 0);
    }

    @Override
    public void onHelp() {
        showThirdpartyFragment();
    }

    @Override
    public void onAuthorize(long requestId) {
        // The choice is stored before the PIN prompt because the request 9 callback reads it from
        // accountListInfo.
        accountListInfo.setAuthorized(true);
        requestPin(9, true, 0, R.string.IBKEY_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.IBKEY_DEBITCARD_AUTHORIZE, true, null);
    }

    @Override
    public void onDeny(long requestId) {
        accountListInfo.setAuthorized(false);
        // Same PIN prompt as onAuthorize, but with the deny label and a red color passed to
        // requestPinInternal.
        requestPinInternal(9, true, 0, R.string.IBKEY_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.DENY, R.color.common_red_100_light, true, null);
    }

    @Override
    public void onAction(IbKeyDdThirdpartyFragment thirdpartyFragment) {
        AppLog.debug("onActionButtonClicked() at IbkeyDdThirdpartyFragment. Opening Account Management.");
        // The dialog is dismissed before the activity finishes.
        thirdpartyFragment.dismiss();
        finishAndOpenAccountManagement();
    }

    @Override
    public void onCheckResult(DdGetRequestsAction.DdGetRequestsResult result) {
        // A null result is ignored, and the progress view stays as it is.
        if (result == null) {
            return;
        }
        hideProgress();
        if (result.isError()) {
            // A lost session is not shown as an error. The list PIN prompt reopens so the user can
            // sign in again.
            if (result.isNoExistingSession()) {
                logger.warning("Invalid session during requesting transactions. Retrying with new session.");
                requestPin(7, true, titleResId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                // Alert 16 closes the activity when it is confirmed or backed out of.
                showError(result.getErrorCode(), 16, false);
            }
        } else {
            // setAccounts also clears the filtered-account cache. Recording the filter as
            // available lets onTypeSelected filter locally for any subset of it.
            accountListInfo.setAccounts(result.getAccounts());
            accountListInfo.setAvailableTypes(accountListInfo.getFilterTypes());

            if (requestsBackStackId >= 0) {
                getFragmentManager().popBackStack(requestsBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                requestsBackStackId = -1;
            }
            if (allRequestsFragment == null) {
                onBackCheckRequested();
            } else {
                allRequestsFragment.setFilteredTypes(accountListInfo.getFilterTypes());
                allRequestsFragment.setDataItems(accountListInfo.getAccounts(), new int[0]);
            }
            // The count grows only after a successful load, so the next request asks for 5 more.
            // Example: first request 5, next 10.
            accountListInfo.increaseLoadedCount();
        }
    }

    @Override
    public void onCheckResult(DdGetRequestByIdAction.DdGetRequestByIdResult result) {
        if (result == null) {
            return;
        }

        if (result.isError()) {
            if (result.isNoExistingSession()) {
                logger.warning("Invalid session during requesting transaction for id. Retrying with new session.");
                // A lost session triggers a PIN prompt for request 8. requestToUpdate is kept so
                // the retry in onAlertCallback knows which request to fetch.
                requestPin(8, true, R.string.IBKEY_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                accountListInfo.setRequestToUpdate(null);
                accountListInfo.setAuthRequest(null);
                showError(result.getErrorCode(), 17, false);
            }
        } else {
            // requestToUpdate must be non-null here. If its timestamp differs from the arrived
            // one, the arrived request is looked up in the loaded accounts instead.
            if (accountListInfo.getRequestToUpdate().getRawTimestamp() != result.getRequest().timestamp) {
                logger.debug("requestToUpdate.id != arrivedRequest.id in onGetRequestByIdResult(...) - It is strange.");
                accountListInfo.setRequestToUpdate(accountListInfo.findRequestById(result.getRequest().timestamp));
            }
            if (accountListInfo.getRequestToUpdate() == null) {
                logger.debug("DD Request(id = " + result.getRequest().timestamp + ") arrived, but we don't have it in our list. It is dropped and requesting all from server.");
                // An arrived request that is not in the loaded list causes the whole list to be
                // fetched again.
                if (((DirectDebitModel) getModel()).requestGetRequests(accountListInfo.getFilterTypes(), accountListInfo.getLoadedCount(), null)) {
                    showProgress();
                } else {
                    requestPin(7, true, titleResId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
            } else {
                // Updates the existing object in place so the list row and, when the timestamps
                // match, the open authorization screen show the new data.
                accountListInfo.getRequestToUpdate().update(result.getRequest());
                allRequestsFragment.notifyDataItemChanged(accountListInfo.getRequestToUpdate());
                if (accountListInfo.getAuthRequest() != null && accountListInfo.getAuthRequest().getRawTimestamp() == accountListInfo.getRequestToUpdate().getRawTimestamp()) {
                    accountListInfo.setAuthRequest(accountListInfo.getRequestToUpdate());
                    authFragment.setRequest(accountListInfo.getAuthRequest());
                }
            }

            // Clearing the target on every success path ends the dirty state for the next by-id
            // call.
            accountListInfo.setRequestToUpdate(null);
        }
    }

    @Override
    public void onCheckResult(CheckByIdAction.CheckByIdResult result) {
        if (result == null) {
            return;
        }

        if (result.isError()) {
            if (result.isNoExistingSession()) {
                logger.warning("Invalid session during requesting check for id. Retrying with new session.");
                // A lost session triggers a PIN prompt for request 10, keeping checkToUpdate for
                // the retry.
                requestPin(10, true, R.string.IBKEY_DIRECTDEBIT_CHECK_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                accountListInfo.setCheckToUpdate(null);
                accountListInfo.setCheckToShow(null);
                showError(result.getErrorCode(), 17, false);
            }
        } else {
            if (accountListInfo.getCheckToUpdate().getRawTimestamp() != result.getCheck().timestamp) {
                logger.debug("checkToShow.id != arrivedCheck.id in onGetCheckByIdResult(...) - It is strange.");
                accountListInfo.setCheckToUpdate(accountListInfo.findCheckById(result.getCheck().timestamp));
            }
            if (accountListInfo.getCheckToUpdate() == null) {
                logger.warning("Check Details (id = " + result.getCheck().timestamp + ") arrived, but we don't have it out list. It is dropped and requesting all from server.");
                if (((DirectDebitModel) getModel()).requestGetRequests(accountListInfo.getFilterTypes(), accountListInfo.getLoadedCount(), null)) {
                    showProgress();
                } else {
                    requestPin(7, true, titleResId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
            } else {
                accountListInfo.getCheckToUpdate().update(result.getCheck());
                ImageFragment.CheckImage checkImage = new ImageFragment.CheckImage(result.getImageBytes(), result.getThumbnailBytes());
                // The images are stored in the retained fragment under the check's timestamp, so a
                // later showCheck can open the details without another fetch.
                imageFragment.addCheckImages(checkImage, result.getCheck().timestamp);
                allRequestsFragment.notifyDataItemChanged(accountListInfo.getCheckToUpdate());
                // The details screen is refreshed only when it shows the same check as the one
                // that arrived.
                if (accountListInfo.getCheckToShow() != null && accountListInfo.getCheckToShow().getRawTimestamp() == accountListInfo.getCheckToUpdate().getRawTimestamp()) {
                    accountListInfo.setCheckToShow(accountListInfo.getCheckToUpdate());
                    checkDetailsFragment.setCheck(accountListInfo.getCheckToShow(), checkImage);
                }
            }

            accountListInfo.setCheckToUpdate(null);
        }
    }

    @Override
    public void onCheckResult(DdAuthorizeDenyRequestAction.DdAuthorizeDenyResult result) {
        if (result == null) {
            return;
        }

        hideProgress();
        if (result.isError()) {
            // Alert 19 closes the activity when it is confirmed or backed out of.
            showError(result.getErrorCode(), 19, false);
        } else {
            // Child transactions choose the plural texts. Example: 2 children selects the _P
            // strings, and 0 children selects the _S strings.
            boolean plural = accountListInfo.getAuthRequest().getChildren().length > 0;
            if (accountListInfo.isAuthorized()) {
                // A user authorization that the result reports as authorized shows the pending
                // review alert. Any other authorization shows the success alert. All outcomes use
                // alert id 18, which handleBack and onPositiveButtonClicked act on.
                if (result.isAuthorized()) {
                    int id = plural ? R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_S;
                    showAlertInternal(18, true, 0, false, ResourceStrings.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_TITLE),
                            ResourceStrings.getString(id), null, IbKeyAlertFragment.pendingImage(), R.attr.colorAccent, R.string.DONE, 0);
                } else {
                    int titleId = plural ? R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S;
                    int id = plural ? R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_S;
                    showAlert(18, true, ResourceStrings.getString(titleId), ResourceStrings.getString(id),
                            IbKeyAlertFragment.successImage(), R.string.DONE, 0);
                }
            } else {
                // A denial always shows the denied alert with the same alert id 18.
                showAlertInternal(18, true, 0, false, ResourceStrings.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_DENIED_TITLE),
                        ResourceStrings.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_DENIED_MESSAGE), null, IbKeyAlertFragment.deniedImage(),
                        R.attr.icon_tint, R.string.DONE, 0);
            }
        }
    }

    /**
     * Object references are saved as raw timestamps and found again in the restored accounts
     * array. Long.MIN_VALUE marks a null reference.
     */
    @Getter(AccessLevel.PACKAGE)
    private static class AccountListInfo implements Parcelable {
        private DdAccount[] accounts;
        @Setter(AccessLevel.PACKAGE)
        private int filterTypes;
        @Setter(AccessLevel.PACKAGE)
        private int availableTypes;
        private int loadedCount;
        @Setter(AccessLevel.PACKAGE)
        private NestedTransaction authRequest;
        @Setter(AccessLevel.PACKAGE)
        private boolean authorized;
        @Setter(AccessLevel.PACKAGE)
        private NestedTransaction requestToUpdate;
        @Setter(AccessLevel.PACKAGE)
        private DdCheck checkToShow;
        @Setter(AccessLevel.PACKAGE)
        private DdCheck checkToUpdate;

        /**
         * Lazily built cache of accounts that have requests. It is not written to the parcel, and
         * setAccounts resets it.
         */
        private DdAccount[] filteredAccounts;

        DdAccount[] getFilteredAccounts() {
            if (filteredAccounts == null) {
                filteredAccounts = filterActiveAccounts(accounts);
            }
            return filteredAccounts;
        }

        void setAccounts(DdAccount[] accounts) {
            this.accounts = accounts;
            filteredAccounts = null;
        }

        /**
         * Page step of 5, matching the starting count set in the constructor.
         */
        void increaseLoadedCount() {
            loadedCount += 5;
        }

        public AccountListInfo(int filterTypes) {
            this.filterTypes = filterTypes;
            // No types loaded yet, so the first onTypeSelected with any non-zero flags that differ
            // from the current ones starts a fetch.
            availableTypes = 0;
            loadedCount = 5;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * save object in parcel
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeTypedArray(accounts, flags);
            out.writeInt(filterTypes);
            out.writeInt(availableTypes);
            out.writeInt(loadedCount);
            // Long.MIN_VALUE stands for null. A real item with that timestamp would come back as
            // null after restore.
            out.writeLong(authRequest != null ? authRequest.getRawTimestamp() : Long.MIN_VALUE);
            out.writeByte((byte) (authorized ? 1 : 0));
            out.writeLong(requestToUpdate != null ? requestToUpdate.getRawTimestamp() : Long.MIN_VALUE);
            out.writeLong(checkToShow != null ? checkToShow.getRawTimestamp() : Long.MIN_VALUE);
            out.writeLong(checkToUpdate != null ? checkToUpdate.getRawTimestamp() : Long.MIN_VALUE);
        }

        /**
         * Creator object that generates instances of parcelable.
         */
        public static final Creator<AccountListInfo> CREATOR = new Creator<AccountListInfo>() {
            // simply read data from Parcel in the same order
            @Override
            public AccountListInfo createFromParcel(Parcel in) {
                return new AccountListInfo(in);
            }

            // return array of this object
            @Override
            public AccountListInfo[] newArray(int size) {
                return new AccountListInfo[size];
            }
        };

        /**
         * we reconstruct object using parcel and this constructor
         */
        private AccountListInfo(Parcel in) {
            // Read order must match writeToParcel. Accounts are read first because the lookups
            // below search them.
            accounts = in.createTypedArray(DdAccount.CREATOR);
            filterTypes = in.readInt();
            availableTypes = in.readInt();
            loadedCount = in.readInt();

            long id = in.readLong();
            if (id != Long.MIN_VALUE) {
                authRequest = findRequestById(id);
            }

            authorized = in.readByte() != 0;

            long updateRequestId = in.readLong();
            if (updateRequestId != Long.MIN_VALUE) {
                // When both ids are equal, the instance already found is reused and not searched
                // again.
                requestToUpdate = updateRequestId == id ? authRequest : findRequestById(updateRequestId);
            }

            long showId = in.readLong();
            if (showId != Long.MIN_VALUE) {
                checkToShow = findCheckById(showId);
            }

            long updateId = in.readLong();
            if (updateId != Long.MIN_VALUE) {
                // Same reuse as above, for the shown check and the check being updated.
                checkToUpdate = showId == updateId ? this.checkToShow : findCheckById(updateId);
            }
        }

        /**
         * Returns null for null input. If every account has requests, the input array itself is
         * returned. Otherwise the accounts with requests are packed in order into a trimmed copy.
         * Example: [A with requests, B without, C with] gives [A, C].
         */
        private DdAccount[] filterActiveAccounts(DdAccount[] accounts) {
            if (accounts == null) {
                return null;
            }

            boolean haveInactive = false;
            for (int i = 0; i < accounts.length; i++) {
                if (!accounts[i].hasRequests()) {
                    haveInactive = true;
                    break;
                }
            }
            if (!haveInactive) {
                return accounts;
            }

            DdAccount[] activeAccounts = new DdAccount[accounts.length];
            int i = 0;
            for (int j = 0; j < activeAccounts.length; j++) {
                DdAccount account = accounts[j];
                if (account.hasRequests()) {
                    activeAccounts[i] = account;
                    i++;
                }
            }

            return Arrays.copyOf(activeAccounts, i);
        }

        /**
         * Linear search of every account's requests. It returns the first request whose raw
         * timestamp equals the id, or null when accounts are not loaded or there is no match.
         */
        NestedTransaction findRequestById(long id) {
            if (accounts != null) {
                for (DdAccount account : accounts) {
                    NestedTransaction[] requests = account.getRequests();
                    if (requests != null) {
                        for (NestedTransaction request : requests) {
                            if (id == request.getRawTimestamp()) {
                                return request;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Same search as findRequestById, but over each account's checks.
         */
        DdCheck findCheckById(long id) {
            if (accounts != null) {
                for (DdAccount account : accounts) {
                    DdCheck[] requests = account.getChecks();
                    if (requests != null) {
                        for (DdCheck request : requests) {
                            if (id == request.getRawTimestamp()) {
                                return request;
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Bundle keys that are shared by onSaveInstanceStateInternal and the constructor.
     */
    private static final String PARAM_TIME_STAMP = "IbKeyDdController.timeStamp";
    private static final String PARAM_ACCOUNT_LIST_INFO = "IbKeyDdController.accountListInfo";
    private static final String PARAM_BACK_STACK_ID = "IbKeyDdController.getRequestsBackStackId";
    private static final String PARAM_EXPANDED_POSITIONS = "IbKeyDdController.expandedRequestsPositions";
    /**
     * Longest pause, in milliseconds, that onResume accepts before closing the screen.
     */
    private static final long TIMEOUT = 5000L;
}
