/*
 * Builds the portfolio table screen. onCreateGuarded inflates the layout, wires up the recycler
 * view, saves the current FX mode and creates a PortfolioTableAdapter from any existing
 * subscription's data, then takes its subscription from that adapter. Row clicks, search results
 * and page-menu toggles act through the adapter's dataModel. An AccountDataAdapter, created lazily
 * in updateAccountDataView, follows the activity's resume, pause and destroy calls and is
 * refreshed when account options or greek settings change. configItemsList builds the page menu in
 * a fixed order.
 */
package atws.activity.portfolio;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.partitions.HeaderBackgroundDrawable;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchTabFilter;
import atws.app.AppInstance;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.description.ActivityDescription;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.account.AccountDataAdapter;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.PageConfigurationDialog;
import atws.shared.activity.config.ConfigItem;
import atws.shared.app.AppEventBus;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserAdapter;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.TableColumns;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ViewUtils;

import positions.PositionTradeInfo;

import display.ValueDisplayMode;

import app.ui.base.AbstractDataItem;
import app.ui.base.AbstractViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Portfolio table screen. Its data comes through the PortfolioSubscription subscription that the table
 * adapter exposes.
 */
public class PortfolioActivity extends BaseRegularPortfolioActivity<PortfolioSubscription> {

    /**
     * Theme colors are read once by initColors. They must be set before updateAccountDataView
     * builds the account chooser, which uses them.
     */
    private int m_primaryTextColor;

    private int m_tableHeaderBgColor;

    private int m_bgColor;

    /**
     * Created on the first updateAccountDataView call. The lifecycle methods check it for null.
     */
    private AccountDataAdapter m_portfolioAccountDataAdapter;

    private PortfolioTableAdapter m_adapter;

    /**
     * Taken from the adapter after it is built, so the activity and the table share one
     * subscription.
     */
    private PortfolioSubscription m_subscription;

    /**
     * Held from onPrepareDialog until dismissPageConfigurationDialog clears it.
     */
    private PageConfigurationDialog m_pageConfigurationDialog;

    private TextView m_loadingText;

    private final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int position, RecyclerView.Adapter holder) {
            // A click at or past the current row count is logged and dropped; e.g. with 10 rows,
            // position 10 is ignored.
            int size = m_adapter.getRows().size();
            if (position >= size) {
                AppLog.warning("ignored click on row num " + position + " since out of rows num=" + size);
                return;
            }

            AbstractDataItem item = (AbstractDataItem) m_adapter.getRow(position);
            // Hidden rows take no action; visible rows pass their PositionTradeInfo source to
            // onPositionItemClick.
            if (AbstractViewItem.isHidden(item)) {
                return;
            }
            PositionTradeInfo tradeInfo = item.getSource();
            onPositionItemClick(position, item, tradeInfo);
        }
    };

    @Override
    protected TableAdapterBase adapter() {
        return m_adapter;
    }

    @Override
    protected RegularPortfolioAdapter regularPortfolioAdapter() {
        return m_adapter;
    }

    public AccountDataAdapter accountDataAdapter() {
        return m_portfolioAccountDataAdapter;
    }

    public void showPortfolioLoading(boolean loading) {
        ViewUtils.setVisible(m_loadingText, loading);
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent find = new Intent(PortfolioActivity.this, QueryContractActivity.class);
                // Opens contract search on the portfolio tab with a prompt text. The chosen text
                // returns in onActivityResultGuarded under QUERY_CONTRACT.
                find.putExtra("atws.selectcontract.local_search_text", ResourceStrings.getString(R.string.GO_TO_SYMBOL_ON_PORTFOLIO));
                find.putExtra("atws.selectcontract.local_search_mode", SearchTabFilter.SearchTab.PORTFOLIO);
                startActivityForResult(find, ActivityRequestCodes.QUERY_CONTRACT);
            }
        };
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.PORTFOLIO;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.portfolio_new);
        m_loadingText = (TextView) findViewById(R.id.loading_text);
        initRecyclerView();
        initViewPortRestoreLogic(savedInstanceState);
        // Compares the saved FX mode with the current configuration and saves the current one
        // right away, so the next create compares against it.
        int fxFrom = PersistentSettings.instance.getFxMode();
        int fxTo = ConfigItemsHelper.currentFxMode();
        boolean fxChanged = ConfigItemsHelper.isFxModeChanged(fxFrom, fxTo);
        PersistentSettings.instance.setFxMode(fxTo);
        initColors();
        updateAccountDataView(AccountDataAdapter.isAccountDataShown());
        PortfolioSubscription subsctiption =  locateSubscription();

        PortfolioData data = subsctiption == null ? null : (PortfolioData) subsctiption.getData();

        // The adapter below then starts from null data instead of data built under the previous FX
        // mode.
        if (fxChanged && subsctiption != null) {
            // reset old subscription and data
            SubscriptionKeys.setPortfolioSubscription(null);
            data = null;
        }

        // Local portfolio columns are set up only when the server supplies none.
        if (!AppInstance.instance().hasServerColumns()) {
            TableColumns.getPortfolioColumns().initColumns();
        }

        // The adapter must exist before the row listeners are attached and before m_subscription
        // is read from it.
        setTableAdapter(data);
        OneWayScrollPaceableRecyclerView mListView = getRecyclerView();
        mListView.addOnScrollListener(new ViewportScrollListener());
        mListView.setOnRowClickListener(m_listItemClick);
        m_subscription = m_adapter.subscription();

        // The superclass runs last, once the adapter and m_subscription are in place.
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // On each resume the loading label matches the subscription's loading state.
        showPortfolioLoading(m_subscription.isLoading());
        if (m_portfolioAccountDataAdapter != null) {
            m_portfolioAccountDataAdapter.resume();
        }
        applyConfigIconVisibility(); // the title's three dots open the page menu
    }

    @Override
    protected void onPause() {
        if (m_portfolioAccountDataAdapter != null) {
            m_portfolioAccountDataAdapter.pause();
        }
        super.onPause();
    }

    private void initColors() {
        m_primaryTextColor = ViewUtils.getAttrColor(this, R.attr.primary_text);
        m_tableHeaderBgColor = ViewUtils.getAttrColor(this, R.attr.normal_portoflio_header_triangle);
        m_bgColor = ViewUtils.getAttrColor(this, R.attr.windowTitleBG);
    }

    private void onAccountOptionClicked() {
        // Flips the saved account-data setting, stores it, then shows or hides the data to match.
        boolean show = !AccountDataAdapter.isAccountDataShown();
        PersistentSettings.instance.setShowAccountData(show);
        updateAccountDataView(show);
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        if (m_portfolioAccountDataAdapter != null) {
            m_portfolioAccountDataAdapter.destroy();
        }
    }

    private void setTableAdapter(PortfolioData data) {
        m_adapter = new PortfolioTableAdapter(this, data);
        getRecyclerView().setAdapter(m_adapter);
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        // A successful search that returns a non-null query applies it as the table's search text.
        if (resultCode == RESULT_OK && requestCode == ActivityRequestCodes.QUERY_CONTRACT && intent != null) {
            final String query = intent.getStringExtra("atws.selectcontract.local_search_text");
            if (query != null) {
                m_adapter.dataModel().applySearchText(query);
            }
        }
        // For request code 112, account data is refreshed and the account fields are sent again to
        // the table model, whatever the result code.
        if (requestCode == 112) {
            m_portfolioAccountDataAdapter.refresh();
            m_adapter.dataModel().updateAccountFields(AccountDataAdapter.getAccountFields());
        }
        super.onActivityResultGuarded(requestCode, resultCode, intent);
    }

    @Override
    public ActivityDescription<PortfolioActivity> description() {
        return new ActivityDescription<PortfolioActivity>(PortfolioActivity.class);
    }

    private boolean searchSymbolEnabled() {
        // Search is enabled only when the row count is more than 1.2 times the visible rows; e.g.
        // with 10 visible rows, 12 rows gives false and 13 gives true.
        return m_adapter.getRows().size() > m_adapter.dataModel().visibleRowsCount() * 1.2;
    }

    private void updateAccountDataView(boolean show) {
        // The account chooser is built and attached once, using the theme colors that initColors
        // loaded.
        if (m_accountChooser == null) {
            ViewGroup container = (ViewGroup) findViewById(R.id.account_selector_container);
            m_accountChooser = AccountChooserAdapter.create(this, R.layout.account_selector_portfolio, true, false, m_primaryTextColor);
            m_accountChooser.setExpandable(false);
            m_accountChooser.attach(container);

            View headerContainer = m_accountChooser.view().findViewById(R.id.account_chooser_top_container);
            if (headerContainer != null) {
                headerContainer.setBackgroundDrawable(new HeaderBackgroundDrawable(m_bgColor, m_tableHeaderBgColor));
            }
        }

        // The first call only creates the adapter on the window's decor view and does not apply
        // show. Later calls apply show and send the account fields again to the table model.
        if (m_portfolioAccountDataAdapter == null) {
            View accountChooser = findViewById(R.id.acc_spinner);
            AccountChoicerView accountChoicerView = (accountChooser instanceof AccountChoicerView) ? (AccountChoicerView) accountChooser : null;
            accountChoicerView.setBoldAppearance(true);
            accountChoicerView.setCustomtextSize(ResourceStrings.getDimension(R.dimen.portfolio_allpos_text_label_size));
            m_portfolioAccountDataAdapter = new AccountDataAdapter(getWindow().getDecorView(), accountChoicerView);
        } else {
            m_portfolioAccountDataAdapter.showAccountData(show);
            m_adapter.dataModel().updateAccountFields(AccountDataAdapter.getAccountFields());
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog id 82, the dialog is kept and its search-quote item is enabled or disabled
        // according to searchSymbolEnabled.
        if (id == 82) {
            m_pageConfigurationDialog = (PageConfigurationDialog) dialog;
            ArrayList<Pair> list = new ArrayList<Pair>();
            list.add(new Pair(ResourceStrings.getString(R.string.SEARCH_QUOTE), searchSymbolEnabled()));
            m_pageConfigurationDialog.updateItemsState(list);
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onViewportPositionChanged(int firstVisibleRowIndex) {
        // The scroll listener's reports arrive here. The index is already one below the layout
        // manager's first visible row.
        m_adapter.dataModel().setViewportPosition(firstVisibleRowIndex, false);
    }

    @Override
    protected void addOrRemoveFabPlaceHolder() {
        // Rebinds all rows. It is skipped when called before onCreateGuarded has built the
        // adapter.
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void dismissPageConfigurationDialog() {
        super.dismissPageConfigurationDialog();
        m_pageConfigurationDialog = null;
    }

    @Override
    public List<ConfigItem<? extends Object>> configItemsList() {
        // Menu order follows the add order: leading items, settings and close-all positions,
        // common items, the column manager, a separator, the toggles, then trailing items and the
        // trade launchpad entry.
        List<ConfigItem<? extends Object>> configList = new ArrayList<ConfigItem<? extends Object>>();

        ConfigItemsHelper.addLeadingItems(this, configList);

        ConfigItemsHelper.addSettingItem(this, configList, "clspcsh");
        setupCloseAllPositionsConfigItem(configList);

        ConfigItemsHelper.addCommonItems(this, configList);

        Runnable manageColumns = new Runnable() {
            public void run() {
                final ColumnsModel tableColumnsDefinition = TableColumns.getPortfolioColumns();
                WebAppColumnsChooserActivity.startActivityForResult(PortfolioActivity.this, tableColumnsDefinition);
            }
        };
        // Opens the column chooser on the shared portfolio column model.
        configList.add(new ConfigItem<Object>(
            ResourceStrings.getString(R.string.MANAGE_COLUMNS), // title
            ConfigItem.Kind.ACTION,
            manageColumns, // handler
            null, // value
            "Columns")

        );

        configList.add(new ConfigItem(ConfigItem.Kind.SEPARATOR));

        Runnable runnable;
        runnable = new Runnable() {
            @Override
            public void run() {
                onAccountOptionClicked();
            }
        };
        configList.add(new ConfigItem<Boolean>(
            ResourceStrings.getString(R.string.ACCOUNT_DATA),
            ConfigItem.Kind.CHECK_BOX_DISMISS,
            runnable,
            AccountDataAdapter.isAccountDataShown(),
            "ShowAccountData"
        ));

        runnable = new Runnable() {
            @Override
            public void run() {
                // Flips and saves the FX setting, reads it back to choose FX or normal display,
                // then notifies the app event bus.
                boolean newValue = !PersistentSettings.instance.isFxPortfolio();
                PersistentSettings.instance.setFxPortfolio(newValue);

                ValueDisplayMode valueDisplayMode = PersistentSettings.instance.isFxPortfolio() ? ValueDisplayMode.FX : ValueDisplayMode.NORMAL;
                m_adapter.dataModel().setValueDisplayMode(valueDisplayMode);
                AppEventBus.instance().notifyChanged();
            }
        };
        configList.add(new ConfigItem<Boolean>(
            ResourceStrings.getString(R.string.FX_PORTFOLIO),
            ConfigItem.Kind.CHECK_BOX_DISMISS,
            runnable,
            PersistentSettings.instance.isFxPortfolio(),
            "EnableFxPortfolio"));

        // Shared by the combo, cash-row and zero-position items, so each of these toggles reloads
        // the table data.
        Runnable refreshDataCallback = new Runnable() {
            @Override
            public void run() {
                m_adapter.dataModel().refreshData();
            }
        };
        setupComboPositionsConfigItem(configList, refreshDataCallback);
        setupCashRowsConfigItem(configList, refreshDataCallback);
        setupShowZeroPositionConfigItem(configList, refreshDataCallback);

        Runnable spxPortfolioGreeksRunnable = new Runnable() {
            @Override
            public void run() {
                // Toggles the delta/theta setting, forces the account columns to refresh, then
                // sends the account fields again to the table model.
                PersistentSettings.instance.setShowDeltaTheta(!PersistentSettings.instance.isShowDeltaTheta());
                m_portfolioAccountDataAdapter.refreshColumns(true);
                m_adapter.dataModel().updateAccountFields(AccountDataAdapter.getAccountFields());
            }
        };
        configList.add(new ConfigItem<Boolean>(
                ResourceStrings.getString(R.string.SPX_PORTFOLIO_GREEKS),
                ConfigItem.Kind.CHECK_BOX_DISMISS,
                spxPortfolioGreeksRunnable,
                PersistentSettings.instance.isShowDeltaTheta(),
                "ShowDeltaTheta"));

        // Uses the subscription taken from the adapter in onCreateGuarded.
        setupShowPositionValuesInBaseCurrency(configList, m_subscription);

        ConfigItemsHelper.addTrailingItems(this, configList);

        setupShowTradeLaunchpadConfigItem(configList);

        return configList;
    }

    @Override
    protected int listId() {
        return R.id.portfolio_list;
    }
}
