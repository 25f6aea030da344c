/*
 * Book trader ladder screen. On creation it reuses a registered BookTraderSubscription, or builds
 * one from the conid-exchange and security type intent extras. It then hands the window, inflater
 * and subscription to BookTraderController, which does the table work. The subscription binds and
 * unbinds the table through this activity as it starts and stops. A search button opens
 * QueryContractActivity in inline mode, limited to six security types, with this class named as
 * redirect target.
 */
package atws.activity.booktrader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import utils.AppLog;

import atws.activity.base.BaseActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderController;
import atws.shared.activity.booktrader.BookTraderView;
import atws.shared.resources.ResourceStrings;

import app.control.Control;

import contract.ContractInfo;

public class BookTraderActivity extends BaseActivity<BookTraderSubscription> implements BookTraderView {
    private BookTraderController m_logic;
    private BookTraderSubscription m_subscription;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.BOOK_TRADER;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.booktrader_levels_new);

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookTraderActivity.this.onBackPressed();
            }
        });
        TextView title = (TextView) getTwsToolbar().getTitleView().findViewById(R.id.title);
        title.setText(getTitle());

        // A subscription found here was kept from an earlier instance, so the intent extras are
        // read only when none is found.
        m_subscription = (BookTraderSubscription) locateSubscription();

        if (null == m_subscription) {
            m_subscription = new BookTraderSubscription(key(),
                    getIntent().getStringExtra("atws.activity.conidExchange"),
                    getIntent().getStringExtra("atws.activity.secType"));
        }

        // m_subscription must be resolved before this line because the controller receives it at
        // construction.
        m_logic = new BookTraderController(this, getWindow().getDecorView(), getLayoutInflater(), m_subscription);

        // The user name is shown uppercased as a watermark; when AppLog.isNotEmpty rejects it, the
        // watermark view is set to GONE and takes no layout space.
        String userName = Control.getInstance().getUserName();
        TextView watermarkText = (TextView) findViewById(R.id.watermark_text);
        if (AppLog.isNotEmpty(userName)) {
            watermarkText.setText(userName.toUpperCase());
        } else {
            watermarkText.setVisibility(View.GONE);
        }
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inlineSearch();
            }
        };
    }

    /**
     * Builds the search intent with a security type filter, the company search types joined by
     * ContractInfo.joinSecTypes, inline mode on, and this class name as redirect target; ignore is
     * called on the subscription before the search activity starts.
     */
    private void inlineSearch() {
        Intent intent = new Intent(BookTraderActivity.this, QueryContractActivity.class);
        String[] filter = new String[]{
                ContractInfo.STOCK.toString(),
                ContractInfo.OPTION.toString(),
                ContractInfo.FUTURE.toString(),
                ContractInfo.FUTURE_OPTION.toString(),
                ContractInfo.WARRANT.toString(),
                ContractInfo.FOREX.toString()
        };
        intent.putExtra("atws.form.selectcontract.secTypeFilter", filter);
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes",
                ContractInfo.joinSecTypes(ContractInfo.companySearchSecTypes()));
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        intent.putExtra("atws.selectcontract.redirect_to", this.getClass().getName());
        m_subscription.ignore();
        startActivity(intent);
    }

    public void bindTable() {
        m_logic.bindTable();
    }

    public void unbindTable() {
        m_logic.unbindTable();
    }

    @Override
    public void recenterTable(int position) {
        m_logic.recenterTable(position);
    }

    @Override
    public void openLiveOrders() {
        m_logic.openLiveOrders();
    }

    /**
     * Same key as createSubscriptionKey; used when a new subscription is built in onCreateGuarded.
     */
    public BaseSubscription.SubscriptionKey key() {
        return createSubscriptionKey();
    }

    /**
     * The general privacy mode warning, filled with the localized book trader name.
     */
    @Override
    protected String privacyModeWarningText() {
        return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING,
                new Object[]{ResourceStrings.getString(R.string.BOOK_TRADER)});
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_booktrader;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 168;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }
}
