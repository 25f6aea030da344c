/*
 * Hosts the tax optimizer web app. A static helper packs the contract, symbol, company, execution
 * id and account into a WebAppUrlData extra. The activity forwards those extras to a
 * TaxOptimizerWebAppFragment. Back presses are routed through the subscription's close-session
 * state, so the web app can confirm or refuse leaving before native back goes ahead.
 */
package atws.activity.webdrv.restapiwebapp.taxlot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import utils.AppLog;

import atws.activity.base.BackPressHandler;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppActivity;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.app.AppInstance;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.resources.ResourceStrings;
import atws.shared.analytics.AnalyticsTracker;

public class TaxOptimizerWebAppActivity extends RestWebAppActivity {
    /**
     * Counts back presses swallowed in a row while a close request awaits the web app's answer;
     * reset to 0 whenever the state is not REQUESTED, and after a dump.
     */
    private int m_suppressedBacksCount = 0;

    /**
     * Every argument is optional: a null contract id and empty strings are left out of the URL
     * data, so the web app gets only the fields supplied.
     */
    public static Intent getStartIntent(Context ctx, Integer contractId, String symbol, String companyName, String tradeExecID, String taxOptAccountId) {
        Intent intent = new Intent(ctx, TaxOptimizerWebAppActivity.class);
        WebAppUrlData webAppUrlData = new WebAppUrlData();
        if (contractId != null) {
            webAppUrlData.setConid(contractId);
        }
        if (AppLog.isNotEmpty(symbol)) {
            webAppUrlData.setTitle(symbol);
        }
        if (AppLog.isNotEmpty(companyName)) {
            webAppUrlData.setCompanyName(companyName);
        }
        if (AppLog.isNotEmpty(tradeExecID)) {
            webAppUrlData.setTradeExecId(tradeExecID);
        }
        if (AppLog.isNotEmpty(taxOptAccountId)) {
            webAppUrlData.setAccount(taxOptAccountId);
        }
        // The fragment reads the URL data back from its arguments under this same key, so the two
        // must stay in step.
        intent.putExtra("atws.activity.webapp.url.data", webAppUrlData);
        return intent;
    }


    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        ((AnalyticsTracker) AppInstance.instance().getAnalytics()).track("TAXOPT");
    }

    @Override
    protected WebDrivenFragment createFragment() {
        TaxOptimizerWebAppFragment fragment = new TaxOptimizerWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
    
    @Override
    protected String privacyModeWarningText() {
        return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING, new Object[]{ResourceStrings.getString(R.string.TAX_OPTIMIZER)});
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 176;
    }
    
    @Override
    protected void setupTitle() {
        ((TextView) getTwsToolbar().getTitleView()).setText(ResourceStrings.getString(R.string.TAX_OPTIMIZER));
    }

    
    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        // Before the page has loaded there is no web app to ask, so back falls through to native
        // handling.
        if (((WebDrivenFragment) fragment()).pageLoaded()) {
            BaseSubscription subscription = getSubscription();
            if (subscription instanceof TaxOptimizerWebAppSubscription) {
                TaxOptimizerWebAppSubscription taxOptimizerWebAppSubscription = (TaxOptimizerWebAppSubscription) subscription;
                TaxOptimizerWebAppSubscription.CloseSessionState sendSignOff = taxOptimizerWebAppSubscription.sendSignOff();
                // Any answer other than REQUESTED ends a run of suppressed presses.
                if (sendSignOff != TaxOptimizerWebAppSubscription.CloseSessionState.REQUESTED) {
                    m_suppressedBacksCount = 0;
                }
                switch (sendSignOff) {
                    case INITIAL:
                        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
                    case REQUESTED:
                        // Example: the first and second presses while REQUESTED raise the count to
                        // 1 and 2 and are only suppressed; the third makes it 3, which is above 2,
                        // so the subscription state is logged and the count restarts at 0.
                        if (++m_suppressedBacksCount > 2) { //back pressed three or more times when awaiting allow close
                            taxOptimizerWebAppSubscription.dumpState();
                            m_suppressedBacksCount = 0;
                        }
                        return BackPressHandler.BackPressAction.SUPPRESS_BACK;
                    // EXIT_ALLOWED is set once the web app has agreed to exit, so this press
                    // leaves the screen.
                    case EXIT_ALLOWED:
                        return BackPressHandler.BackPressAction.NATIVE_BACK;
                }
            }
        }
        return BackPressHandler.BackPressAction.NATIVE_BACK;
    }
}
