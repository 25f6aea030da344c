/*
 * Hosts the web-driven combo screen. getStartActivityIntent packs the contract parameters into
 * intent extras, onCreateGuarded shows the symbol and exchange in the custom title header, and
 * createFragment hands the same extras to a WebAppComboFragment, which builds the subscription
 * from them. The back-press action is SEND_ACTION_TO_WEB_APP, and the activity reports that it is
 * not a navigation root.
 */
package atws.activity.combo.webapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import utils.AppLog;

import atws.activity.base.BackPressHandler;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.search.SearchIntentFactory;
import atws.shared.util.ViewUtils;

public class WebAppComboActivity<T extends WebAppComboSubscription> extends WebDrivenFragmentActivity<T> {

    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
    }

    /**
     * The extra keys written here must match the keys read in onCreateGuarded and in
     * WebAppComboFragment.locateOrCreateSubscription. If a key is renamed on one side only, that
     * value arrives as null.
     */
    public static Intent getStartActivityIntent(Context ctx, String conid, String symbol, String underlyingSecType, String exchange, String secType, boolean selectContractTarget) {
        Intent i = new Intent();
        i.putExtra("atws.activity.conid", conid);
        i.putExtra("atws.activity.symbol", symbol);
        i.putExtra("atws.activity.underlying.secType", underlyingSecType);
        i.putExtra("atws.activity.secType", secType);
        i.putExtra("atws.activity.exchange", exchange);
        i.putExtra("atws.selectcontract.target.activity", selectContractTarget);
        i.setClass(ctx, WebAppComboActivity.class);
        return i;
    }

    @Override
    protected void startSearch() {
        startActivity(SearchIntentFactory.createIntent(this));
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Setup dialog 7 is shown only on non-tablet devices.
        if (!ViewUtils.isTablet(this)) {
            ConfigItemsHelper.showSetupDialog(this, 7);
        }
        Intent intent = getIntent();

        // When the intent or its extras are missing, symbol and exchange stay null and both header
        // views are hidden below.
        Bundle extras = intent != null ? intent.getExtras(): null;
        String symbol = extras != null ? extras.getString("atws.activity.symbol") : null;
        String exchange = extras != null ? extras.getString("atws.activity.exchange") : null;
        // Requires the current layout to contain header_label with exchange and symbol children;
        // otherwise these lookups return null and the calls below throw.
        View headerView = findViewById(R.id.header_label);
        TextView exchangeView = (TextView)headerView.findViewById(R.id.exchange);
        TextView symbolView = (TextView)headerView.findViewById(R.id.symbol);

        if (AppLog.isNotEmpty(symbol)) {
            symbolView.setVisibility(View.VISIBLE);
            ViewUtils.setTextWithTag(symbolView, symbol, "SYMBOL");

            // setTextWithTag has already run with the raw symbol; this line then replaces the
            // visible text with ViewUtils.toDisplayText(symbol). The exchange, by contrast, is
            // shown as is.
            symbolView.setText(ViewUtils.toDisplayText(symbol));
        } else {
            symbolView.setVisibility(View.GONE);
        }

        if (AppLog.isNotEmpty(exchange)) {
            exchangeView.setVisibility(View.VISIBLE);
            ViewUtils.setTextWithTag(exchangeView, exchange, "EXCHANGE");

            exchangeView.setText(exchange);
        } else {
            exchangeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected WebDrivenFragment createFragment() {
        final WebAppComboFragment<WebAppComboSubscription> fragment = new WebAppComboFragment<WebAppComboSubscription>();
        // Passing the whole extras bundle as arguments lets the fragment read the keys written by
        // getStartActivityIntent.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_combo_builder_in_web_app;
    }

    @Override public boolean isNavigationRoot() {
        return false;
    }

}
