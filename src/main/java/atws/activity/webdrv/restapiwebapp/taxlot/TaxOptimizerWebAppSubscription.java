/*
 * Keeps the tax optimizer web app session in step with the account shown in the chooser and with
 * leaving the screen. Back presses and account picks both send a cancel message to the web app and
 * move closeSessionState to REQUESTED. The web app's reply, also tagged cancel, is handled on the
 * UI thread; it either allows exit, swaps in the requested account and resubscribes, keeps
 * waiting, or rolls the chooser back. Attach and detach add and remove the chooser listener, and a
 * reply that arrives while no activity is available is kept and replayed on the next attach. The
 * URL logic adds account, execution, symbol, company and user parameters and masks the account id
 * and user name in normalized names.
 */
package atws.activity.webdrv.restapiwebapp.taxlot;

import account.Account;
import account.AccountListener;

import android.app.Activity;
import android.widget.Toast;

import utils.AppLog;
import utils.CryptoUtils;

import atws.activity.base.ActivityListener;
import atws.activity.webdrv.AccountChoicerProvider;
import atws.activity.webdrv.WebAppType;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.restapiwebapp.RestWebAppSsoParamsMgr;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.webdrv.restapiwebapp.WebAppLinkSubscription;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.MaskUtils;

import login.params.LoginParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxOptimizerWebAppSubscription extends RestWebAppSubscription {
    /**
     * The account the web app is loaded for; isReady is false while it is null.
     */
    protected Account currentAccount;
    /**
     * Account picked in the chooser that waits for the web app to allow the switch; null when no
     * switch is pending.
     */
    protected Account requestedAccount;
    /**
     * True only in dropdown mode; when false no listener is added and rollback does nothing.
     */
    private final boolean accountChoicerEnabled;
    private CloseSessionState closeSessionState;
    /**
     * A cancel reply received while no activity was available, replayed from onAttach.
     */
    private JSONObject delayedMessage;
    private final AccountListener accountListener = (newAccount) -> changeAccount(newAccount);
    /**
     * Gate for chooser events: set from accountChoicerEnabled on subscribe and cleared on detach.
     */
    private boolean allowAccountChangeEvents = false;

    public TaxOptimizerWebAppSubscription(BaseSubscription.SubscriptionKey key, Account account, boolean accountChoicerEnabled) {
        super(key);
        currentAccount = account;
        this.accountChoicerEnabled = accountChoicerEnabled;
    }

    private void changeAccount(Account newAccount) {
        // Ignores events while detached or outside dropdown mode, and ignores picks of the account
        // already in use.
        if (allowAccountChangeEvents && !AppLog.areEqual(currentAccount, newAccount)) {
            AccountChoicerView view = accountChoicerOf(activityListener());
            if (view != null) {
                // The chooser stays disabled until a rollback re-enables it or the fragment's
                // delayed enable runs after a page load.
                view.setEnabled(false);
            }
            requestedAccount = newAccount;
            WebDrivenFragmentActivity activity = (WebDrivenFragmentActivity) activity();
            if (activity != null) {
                // A switch starts by asking the web app to close its session; it is applied only
                // when the reply carries exit.
                activity.sendBackPressToWebApp();
            }
        }
    }

    /**
     * Read by the activity on each back press to choose between asking the web app, suppressing
     * the press, or leaving.
     */
    CloseSessionState sendSignOff() {
        return closeSessionState;
    }

    @Override
    public DisconnectPolicy disconnectPolicy() {
        return DisconnectPolicy.UNSUBSCRIBE_ON_DISCONNECT;
    }

    Account getCurrentAccount() {
        return currentAccount;
    }

    enum CloseSessionState {
        INITIAL,
        REQUESTED,
        EXIT_ALLOWED
    }

    /**
     * Only stores the given state; the fragment calls it with INITIAL once a loaded page's chooser
     * is enabled.
     */
    public void requestAccountChange(CloseSessionState closeSessionState) {
        this.closeSessionState = closeSessionState;
    }

    @Override
    protected RestWebAppUrlLogic createUrlLogic(WebAppUrlData urlData) {
        // Without URL data the link gets no contract, symbol, company or execution id.
        return urlData != null
                ? new TaxOptimizerUrlLogic(this, urlData.getConid(), urlData.getTitle(), urlData.getCompanyName(), urlData.getTradeExecId())
                : new TaxOptimizerUrlLogic(this, null, null, null, null);
    }

    @Override
    protected void subscribe() {
        // Each subscribe, including one after an account switch, starts with no pending close
        // request and no requested account.
        closeSessionState = CloseSessionState.INITIAL;
        requestedAccount = null;
        allowAccountChangeEvents = accountChoicerEnabled;
        super.subscribe();
    }

    @Override
    protected void onDetach() {
        // A pending account switch keeps its REQUESTED state across detach so onAttach can show
        // the requested account; otherwise the state resets.
        if (requestedAccount == null) {
            closeSessionState = CloseSessionState.INITIAL;
        }
        allowAccountChangeEvents = false;
        super.onDetach();
    }

    @Override
    public boolean isReady() {
        return currentAccount != null;
    }

    @Override
    protected void onAttach(ActivityListener fragment) {
        // Example: after a pick of account B while the web app's reply is pending, the state is
        // REQUESTED and requestedAccount is B, so a reattached chooser shows B rather than the
        // current account.
        if (accountChoicerEnabled) {
            AccountChoicerView chooserView = accountChoicerOf(fragment);
            if (chooserView != null) {
                if (closeSessionState == CloseSessionState.REQUESTED && requestedAccount != null) {
                    chooserView.selectedAccount(requestedAccount);
                } else {
                    if (currentAccount != null) {
                        chooserView.selectedAccount(currentAccount);
                    }
                }
                chooserView.onResume();
                chooserView.addAccounListener(accountListener);
            } else {
                AppLog.err("TaxOptimizerWebAppSubscription.preBind can't add account listener. AccountChoicerView is not found");
            }
        }
        // After the base attach, a reply that arrived while detached is replayed through the same
        // cancel handling, which keeps it again if there is still no activity.
        super.onAttach(fragment);
        if (delayedMessage != null) {
            AppLog.debug("TaxOptimizerWebAppSubscription.preBind unprocessed message found. Message: " + delayedMessage);
            extractAction(delayedMessage, "cancel");
            delayedMessage = null;
        }
    }

    @Override
    protected void onConsumerDetached(ActivityListener fr) {
        AccountChoicerView view = accountChoicerOf(fr);
        if (view != null) {
            view.removeAccounListener(accountListener);
        } else {
            AppLog.err("TaxOptimizerWebAppSubscription.postUnbind can't remove account listener. AccountChoicerView is not found");
        }
        super.onConsumerDetached(fr);
    }

    private AccountChoicerView accountChoicerOf(ActivityListener fr) {
        if (fr instanceof AccountChoicerProvider) {
            return ((AccountChoicerProvider) fr).getAccountChoicerView();
        }
        return null;
    }

    /**
     * Generate and return back press action message data.
     */
    @Override
    protected String buildBackPressMessage() {
        // The web app receives {"action":"cancel"}; its reply comes back through extractAction.
        JSONObject messageData = new JSONObject();
        try {
            messageData.put("action", "cancel");
            return messageData.toString();
        } catch (JSONException e) {
            AppLog.logError("WebDrivenSubscription.backPressMessage: " + e, e);
        }
        return null;
    }

    @Override
    public String normalizeName(String urlPath) {
        String path = super.normalizeName(urlPath);
        // Example: a path holding the account id gets that id replaced by MaskUtils.maskDigits of
        // the id, and then both the id and the user name go through CryptoUtils.protect.
        path = urlLogic.encodeUrl(path);
        return path;
    }

    @Override
    protected String extractAction(final JSONObject message, final String action) {
        // Returns null in every case; only the cancel action is handled, and any other action is
        // logged as unknown.
        if (isSsoValidationFailed(action)) return null;
        if (AppLog.areEqual(action, "cancel")) {
            if (AppLog.isDebugEnabled()) AppLog.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData CANCEL action processing");
            Activity activity = activity();
            if (activity != null) {
                // The reply is handled on the UI thread because handling it may touch the chooser,
                // show a toast or press back.
                activity.runOnUiThread(() -> hasMarketData(message));
            } else {
                delayedMessage = message;
                AppLog.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData can't process cancel action. activity is null. Message delayed");
            }
        } else {
            AppLog.err(String.format("TaxOptimizerWebAppSubscription.preProcessCustomSentData: unknown action \"%s\"(%s)", action, message));
        }
        return null;
    }

    /**
     * Decides from the reply's data object: exit true with no pending switch allows leaving; exit
     * true with a pending switch to another account applies it and resubscribes; exit false and
     * wait false roll back; wait true changes nothing, so the state stays REQUESTED. A reply
     * without data is ignored.
     */
    private void hasMarketData(JSONObject message) {
        JSONObject dataObj = message.optJSONObject("data");
        if (dataObj != null) {
            if (dataObj.optBoolean("exit", false)) {
                if (requestedAccount == null) {
                    if (AppLog.isDebugEnabled()) AppLog.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData exit allowed. CloseSessionDialogState = EXIT_ALLOWED");
                    exitWithState(CloseSessionState.EXIT_ALLOWED);
                } else {
                    // A requested account equal to the current one changes nothing here.
                    if (!AppLog.areEqual(currentAccount, requestedAccount)) {
                        currentAccount = requestedAccount;
                        if (AppLog.isDebugEnabled()) AppLog.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData exit not allowed. Account changing");
                        // The URL logic reads currentAccount when it builds the URL, so the new
                        // account reaches the next URL.
                        resubscribe();
                    }
                }
            } else if (!dataObj.optBoolean("wait", false)) {
                rollbackAccount();
                closeSessionState = CloseSessionState.INITIAL;
                if (AppLog.isDebugEnabled()) AppLog.debug("TaxOptimizerWebAppSubscription.preProcessCustomSentData account rolled back. CloseSessionDialogState = INITIAL");
            }
        }
    }

    private void rollbackAccount() {
        // Outside dropdown mode nothing is changed.
        if (!accountChoicerEnabled) return;
        requestedAccount = null;
        ActivityListener listener = activityListener();
        if (listener != null) {
            AccountChoicerView view = accountChoicerOf(listener);
            Activity activity = listener.getActivity();
            if (activity != null && view != null) {
                // The listener is removed while the selection is reset, so putting the current
                // account back does not count as a new pick.
                view.removeAccounListener(accountListener);
                view.selectedAccount(currentAccount);
                view.updateAdapterSelection();
                view.setEnabled(true);
                view.addAccounListener(accountListener);
                Toast.makeText(activity, ResourceStrings.getString(R.string.ACCOUNT_ROLLBACK), Toast.LENGTH_LONG).show();
            } else {
                AppLog.err("TaxOptimizerWebAppSubscription.rollbackAccount can't account rollback. activity is NULL: " + (activity == null) + " view is NULL: " + (view == null));
            }
        } else {
            AppLog.err("TaxOptimizerWebAppSubscription.rollbackAccount can't enabled account rollback. Fragment not found");
        }
    }

    @Override
    public boolean sendBackPress() {
        // Set before the message goes out so that the activity suppresses further back presses
        // until the reply arrives.
        closeSessionState = CloseSessionState.REQUESTED;
        if (AppLog.isDebugEnabled()) AppLog.debug("TaxOptimizerWebAppSubscription.sendBackPressToWebApp. CloseSessionDialogState = REQUESTED");
        return super.sendBackPress();
    }

    private void exitWithState(CloseSessionState state) {
        closeSessionState = state;
        Activity activity = activity();
        if (activity != null) {
            // With the state at EXIT_ALLOWED, the activity lets this back press through natively.
            activity.onBackPressed();
        }
    }

    /**
     * Logs the subscription state for diagnostics.
     */
    void dumpState() {
        AppLog.log("-------------------- Tax Optimizer subscription data dump start --------------------", true);
        AppLog.log("Webapp loading URL: " + urlLogic.getLoadedUrl(), true);
        AppLog.log("Current account: " + currentAccount, true);
        AppLog.log("Requested account: " + requestedAccount, true);
        AppLog.log("Close session dialog state: " + closeSessionState, true);
        AppLog.log("Account chooser enabled: " + accountChoicerEnabled, true);
        AppLog.log("Allow process account change events: " + allowAccountChangeEvents, true);
        AppLog.log("-------------------- Tax Optimizer subscription data dump finish -------------------", true);
    }

    private class TaxOptimizerUrlLogic extends WebAppLinkSubscription {
        private final String symbol;
        private final String companyName;
        private final String execId;
        private String userName;

        TaxOptimizerUrlLogic(UrlLogicCallback callback, Integer integer, String symbol, String companyName, String execId) {
            super(callback, "taxopt", WebAppType.TAX_OPTIMIZER);
            setConid(integer);
            this.symbol = symbol;
            this.companyName = companyName;
            this.execId = execId;
            // The user name is read once when the URL logic is built; without login parameters it
            // stays null and is neither appended nor protected.
            LoginParameters loginParameters = AppHolder.instance().loginParameters();
            if (loginParameters != null) {
                userName = loginParameters.credentials().userName();
            } else {
                AppLog.err("TaxOptimizerWebAppSubscription.UrlLogic loginParameters is null. Username will not be initialized");
            }
        }

        @Override
        public String encodeUrl(String path) {
            String result = super.encodeUrl(path);
            if (currentAccount != null) {
                String id = currentAccount.getId();
                result = CryptoUtils.replace(result, id, MaskUtils.maskDigits(id));
                result = CryptoUtils.protect(result, id);
            }
            if (AppLog.isNotEmpty(userName)) {
                result = CryptoUtils.protect(result, userName);
            }
            return result;
        }

        @Override
        protected String decorateUrl(String baseUrl, RestWebAppSsoParamsMgr.SsoParams ssoTokens) {
            // The account id and execution id are appended as they are, while the symbol and
            // company name go through the encoding variant.
            StringBuilder builder = new StringBuilder(super.decorateUrl(baseUrl, ssoTokens));

            if (currentAccount != null) {
                appendParam(builder, "account", currentAccount.getId());
            }

            if (execId != null) {
                appendParam(builder, "execID", execId);
            }

            if (AppLog.isNotEmpty(symbol)) {
                appendEncodedParam(builder, "symbol", symbol);
            }

            if (AppLog.isNotEmpty(companyName)) {
                appendEncodedParam(builder, "companyName", companyName);
            }
            if (AppLog.isNotEmpty(userName)) {
                appendParam(builder, "userName", userName);
            }

            return builder.toString();
        }
    }
}
