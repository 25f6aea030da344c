/*
 * Shows the tax optimizer web page with an optional account chooser above it and feeds account
 * choices into TaxOptimizerWebAppSubscription. The chooser mode comes from the URL data and
 * Control: dropdown, label or hidden, and only the dropdown mode lets the subscription react to
 * account changes. The chooser starts disabled. Each finished page load schedules a runnable 1500
 * ms later that enables the chooser and resets the subscription's close-session state to INITIAL;
 * pause cancels that runnable and resume posts it again. A web processor without single sign-on
 * passes each processed URL through the subscription's normalizeName.
 */
package atws.activity.webdrv.restapiwebapp.taxlot;

import account.Account;
import account.AccountManager;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;

import utils.AppLog;

import atws.activity.webdrv.AccountChoicerProvider;
import atws.activity.webdrv.AccountChoicerProvider.AccountChoicerMode;
import atws.activity.webdrv.WebAppProcessor;
import atws.activity.webdrv.WebDrivenContext;
import atws.activity.webdrv.restapiwebapp.NoSsoWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserAdapter;
import atws.shared.util.ViewUtils;

import java.util.List;

import app.control.Control;

public class TaxOptimizerWebAppFragment extends RestWebAppFragment implements AccountChoicerProvider {

    /**
     * Used to delay enabling the account chooser after the page has loaded.
     */
    private final Handler m_handler = new Handler();
    /**
     * Set when a page load has scheduled enabling the chooser and cleared once the runnable runs,
     * so onResume can repost it if onPause cancelled it first.
     */
    private boolean m_enableAccountChoicerPending;
    private AccountChooserAdapter m_accountChooserAdapter;
    private ViewGroup m_accountChooserContainer;
    /**
     * Visibility flags for the dropdown and for the read-only account label; kept across
     * recreation through the two bundle keys below.
     */
    private boolean m_accountChoicerViewVisible;
    private boolean m_accountLabelVisible;
    private static final String ACCOUNT_CHOICER_VIEW_VISIBLE_KEY = "account_choicer_visible";
    private static final String ACCOUNT_LABEL_VISIBLE_KEY = "account_label_visible";

    /**
     * Enables the account chooser and resets the close session state of the subscription.
     */
    private final Runnable m_enableAccountChoicer = () -> {
        // Cleared first so a later resume does not post the runnable again.
        m_enableAccountChoicerPending = false;
        View chooserView = getAccountChoicerView();
        if (chooserView != null) {
            chooserView.setEnabled(true);
        }
        // Resetting to INITIAL makes the activity send the next back press to the web app again
        // instead of suppressing it.
        BaseSubscription<?> subscription = getSubscription();
        if (subscription instanceof TaxOptimizerWebAppSubscription) {
            ((TaxOptimizerWebAppSubscription) subscription).requestAccountChange(TaxOptimizerWebAppSubscription.CloseSessionState.INITIAL);
        }
    };

    @Override
    protected RestWebAppSubscription newSubscriptionInstance() {
        Account currentAccount = currentAccount();
        // Only the dropdown mode lets the subscription react to account picks; LABEL and HIDE both
        // pass false.
        return new TaxOptimizerWebAppSubscription(createSubscriptionKey(), currentAccount, accountChoicerMode() == AccountChoicerMode.DROPDOWN);
    }

    /**
     * Without an account id in the url data the selected account from Control is used
     * when it is a tax optimizer account, otherwise the first account from AccountManager.
     * With an account id the account with that id is used.
     */
    private Account currentAccount() {
        Bundle arguments = getArguments();
        WebAppUrlData webAppUrlData = null;
        if (arguments != null) {
            webAppUrlData = arguments.getParcelable("atws.activity.webapp.url.data");
        }
        String acctId = null;
        if (webAppUrlData != null) {
            acctId = webAppUrlData.getAccount();
        }
        // Example: with no account in the URL data and a selected account that is not a tax
        // optimizer account, the first entry of AccountManager.accounts(2L) is used; with an empty
        // list the method returns null and the subscription reports not ready.
        if (AppLog.isEmpty(acctId)) {
            Account currentAccount = Control.getInstance().getSelectedAccount();
            if (currentAccount != null && currentAccount.isTaxOptAccount()) {
                return currentAccount;
            }
            List<Account> accounts = AccountManager.accounts(2L);
            Account taxOptAccount = accounts.size() > 0 ? accounts.get(0) : null;
            if (taxOptAccount != null) {
                return taxOptAccount;
            }
        } else {
            // The found account is returned as is, without the tax optimizer check made for the
            // selected account.
            return AccountManager.findAccount(acctId);
        }
        return null;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View answer = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        // A fresh view derives the flags from the current mode, while a recreated one keeps the
        // flags saved before, even if the mode would now differ.
        if (savedInstanceState == null) {
            AccountChoicerMode mode = accountChoicerMode();
            m_accountChoicerViewVisible = mode == AccountChoicerMode.DROPDOWN;
            m_accountLabelVisible = mode == AccountChoicerMode.LABEL;
        } else {
            m_accountChoicerViewVisible = savedInstanceState.getBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY);
            m_accountLabelVisible = savedInstanceState.getBoolean(ACCOUNT_LABEL_VISIBLE_KEY);
        }
        if (isAccountChoicerVisible()) {
            setAccountChooser(answer);
            showAccountChooserInGUI(true);
        }
        return answer;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        outState.putBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY, m_accountChoicerViewVisible);
        outState.putBoolean(ACCOUNT_LABEL_VISIBLE_KEY, m_accountLabelVisible);
        super.onSaveInstanceGuarded(outState);
    }

    protected void setAccountChooser(View root) {
        // Builds the chooser only once per fragment and only when the web view exists; later calls
        // do nothing.
        if (m_accountChooserAdapter == null && webView() != null) {
            m_accountChooserContainer = (ViewGroup) root.findViewById(R.id.account_selector_container);

            m_accountChooserAdapter = AccountChooserAdapter.create(getContext(), R.layout.account_selector_general, true, true, null, true);
            AccountChoicerView view = m_accountChooserAdapter.getChoicerView();
            if (view != null) {
                view.showAllocations(2L);
                view.changeAccount(false);
                // Stays disabled until m_enableAccountChoicer runs after the page has loaded, so
                // no picks can be made while the web app is still starting.
                view.setEnabled(false);
                view.respectPrivacyMode(false);
                view.setVisibility(m_accountChoicerViewVisible ? View.VISIBLE : View.GONE);
                View accountChooserAdapterView = m_accountChooserAdapter.view();

                // The watermark shows only when hasAccountId() is true.
                ViewUtils.setVisible(ViewUtils.find(accountChooserAdapterView, R.id.watermark_text), hasAccountId());
                TextView accountLabel = ViewUtils.find(accountChooserAdapterView, R.id.acc_label);
                // In label mode the text is the subscription's current account name, or empty if
                // it has none; the text is left unchanged if the subscription is of another type.
                if (m_accountLabelVisible) {
                    BaseSubscription<?> subscription = getSubscription();
                    if (subscription instanceof TaxOptimizerWebAppSubscription) {
                        Account currentAccount = ((TaxOptimizerWebAppSubscription) subscription).getCurrentAccount();
                        accountLabel.setText(currentAccount != null ? currentAccount.getDisplayName() : "");
                    }
                }
                ViewUtils.setVisible(accountLabel, m_accountLabelVisible);
                // The outer container shows whenever either the dropdown or the label is visible.
                ViewUtils.setVisible(accountChooserAdapterView.findViewById(R.id.account_chooser_container), m_accountChoicerViewVisible || m_accountLabelVisible);
                m_accountChooserAdapter.attach(m_accountChooserContainer);
            } else {
                AppLog.err("TaxOptimizerWebAppFragment.setAccountChooser account chooser can't be initialized");
            }
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Refreshes the dropdown's data on return to the screen.
        if (m_accountChooserAdapter != null && isAccountChoicerVisible()) {
            AccountChoicerView accountChoicerView = getAccountChoicerView();
            if (accountChoicerView != null) {
                accountChoicerView.updateAdapter();
            }
        }
        // onPause removed the pending runnable, so it is posted again with the full 1500 ms delay.
        if (m_enableAccountChoicerPending) {
            m_handler.postDelayed(m_enableAccountChoicer, 1500);
        }
    }

    @Override
    public void onPageLoadingFinished() {
        super.onPageLoadingFinished();
        // Removing first keeps a single pending runnable when pages finish loading in quick
        // succession, so the delay always counts from the last load.
        m_handler.removeCallbacks(m_enableAccountChoicer);
        m_enableAccountChoicerPending = true;
        m_handler.postDelayed(m_enableAccountChoicer, 1500);
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new TaxOptimizerWebProcessor(this);
    }

    private static class TaxOptimizerWebProcessor extends NoSsoWebAppSubscription {

        TaxOptimizerWebProcessor(WebDrivenContext context) {
            super(context);
        }

        @Override
        protected ValueCallback<String> createJsCallback(final String url) {
            // Script results from the page go no further; the callback only writes a log line, and
            // only when extended logging is on.
            return (jsEvalData) -> logEvalResult(url, jsEvalData);
        }

        private static void logEvalResult(String url, String jsEvalData) {
            if (Control.isExtendedLogging()) {
                AppLog.log("TaxOptimizerWebAppFragment.WebProcessor.jsEvalCallback data = " + url, true);
            }
        }

        /**
         * Passes the processed url through the subscription.
         */
        @Override
        protected String processUrl(String urlPath) {
            String result = super.processUrl(urlPath);
            result = host.subscription().normalizeName(result);
            return result;
        }
    }

    /**
     * If there is an active Account chooser in GUI performs HIDE/SHOW action.
     */
    @Override
    public void showAccountChooserInGUI(boolean isShow) {
        if (activity() != null) {
            // The container stays hidden whenever the chooser is not visible, whatever isShow
            // asks.
            isShow = isShow && isAccountChoicerVisible();
            ViewUtils.setVisible(m_accountChooserContainer, isShow);
        } else {
            AppLog.err("TaxOptimizerWebAppFragment.showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a scheduled enable from firing while paused; m_enableAccountChoicerPending stays
        // set for onResume.
        m_handler.removeCallbacks(m_enableAccountChoicer);
        if (m_accountChooserAdapter != null && isAccountChoicerVisible()) {
            m_accountChooserAdapter.pause();
        }
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        // Null until setAccountChooser has built the adapter, so callers such as the subscription
        // check for null.
        return m_accountChooserAdapter != null ? m_accountChooserAdapter.getChoicerView() : null;
    }

    @Override
    public AccountChoicerMode accountChoicerMode() {
        Bundle arguments = getArguments();
        WebAppUrlData webAppUrlData = null;
        if (arguments != null) {
            webAppUrlData = arguments.getParcelable("atws.activity.webapp.url.data");
        }
        boolean isExecIdAvailable = webAppUrlData != null && AppLog.isNotEmpty(webAppUrlData.getTradeExecId());
        Control control = Control.getInstance();
        // Example: with a primary chooser and an execution id in the URL data the mode is LABEL;
        // with a primary chooser and no id it is DROPDOWN; without a primary chooser it is HIDE
        // whatever the URL data holds.
        return control.hasPrimaryChooser()
                ? (isExecIdAvailable ? AccountChoicerMode.LABEL : AccountChoicerMode.DROPDOWN)
                : AccountChoicerMode.HIDE;
    }

    @Override
    protected int getWebDrivenLayout() {
        // This layout provides the account_selector_container that setAccountChooser looks up.
        return R.layout.web_driven_layout_with_acc_chooser;
    }
}
