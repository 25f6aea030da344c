/*
 * Hosts one OrdersTradesFragment, which shows orders and trades as tabs, and keeps the toolbar in
 * step with the contract filter held by that fragment's LiveOrdersController. Search mode is read
 * live from the intent extras, which hold either a contract id with exchange or local search text.
 * Leaving search removes those extras and the fragment's matching arguments, and clears the filter
 * only when it is blank. A contract chosen on the search screen comes back through
 * onActivityResultGuarded and becomes the new filter. Filter-related methods dereference
 * m_fragment without a null check, so they rely on onAttachFragment having stored it first.
 */
package atws.activity.liveorders;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.control.Control;
import app.executions.Execution;
import app.ui.trades.ContractKey;

import utils.AppLog;

import atws.activity.base.ActivityCallbacks;
import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchTabFilter;
import atws.activity.trades.FilterHost;
import atws.app.AppInstance;
import atws.app.R;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.dialog.MessageDialogBase;
import atws.shared.resources.ResourceStrings;
import atws.shared.trades.TradesContext;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.tooltip.BaseTooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ViewUtils;

import data.filters.base.SearchFilter;

import java.util.ArrayList;
import java.util.List;

import contract.ContractInfo;
import contract.ContractInfo2;

public class OrdersTradesActivity extends BaseSingleFragmentActivity implements ActivityCallbacks, DataSetListener, FilterHost<ContractKey>, PortfolioViewportHost, ConfigItemsHost {

    /**
     * Stored by onAttachFragment and used unchecked by the search, filter and tooltip methods.
     */
    private OrdersTradesFragment m_fragment;
    /**
     * Set to true when the column editor returns RESULT_OK; only columnsChanged(boolean) sets it
     * back.
     */
    private boolean m_columnsChanged;
    /**
     * Created on the first dataSetChanged call that passes every condition, then reused for later
     * calls.
     */
    private BaseTooltip m_wlLibTooltip;

    public boolean columnsChanged() {
        return m_columnsChanged;
    }

    /**
     * Read from the current intent on every call, so removing the extra in exitFromSearch ends
     * this mode at once.
     */
    private boolean isSearchByConidEx() {
        return SearchArgs.hasConidExchange(getIntent().getExtras());
    }

    /**
     * The extra is put into the intent by onActivityResultGuarded after a contract search returns
     * text.
     */
    private boolean isSearchBySymbol() {
        return SearchArgs.hasLocalSearchText(getIntent().getExtras());
    }

    public boolean isInSearchMode() {
        return isSearchByConidEx() || isSearchBySymbol();
    }

    public void columnsChanged(boolean columnsChanged) {
        m_columnsChanged = columnsChanged;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Runs only on a fresh creation, so the info dialog is not offered again when the activity
        // is recreated from saved state.
        if (savedInstanceState == null) {
            tryToShowAllSwitchInfo();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof OrdersTradesFragment) {
            m_fragment = (OrdersTradesFragment) fragment;
            // Forces the fragment to locate or create and register its LiveOrdersController before
            // any filter call needs it.
            m_fragment.getSubscription();
        }
    }

    /**
     * Called from {@link #onCreateGuarded(Bundle)}
     */
    protected void tryToShowAllSwitchInfo() {
        // The dialog is skipped when it was dismissed before, when the show-all-switch setting is
        // off, or when the app is already active.
        if (MessageDialogBase.isDismissed(35) ||
            !PersistentSettings.instance.isShowAllSwitchInfo() ||
            AppInstance.instance().isAppActive()) {

            return;
        }

        showDialog(35);
    }

    @Override
    protected ActivityListener createFragment() {
        OrdersTradesFragment fragment = new OrdersTradesFragment();
        // The fragment gets the same extras, so search arguments reach it and, through it, both
        // tab fragments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected OrdersTradesFragment fragment() {
        return (OrdersTradesFragment) super.fragment();
    }

    @Override
    protected boolean enableTradeLaunchpad() {
        // The trade launchpad is off while the list is narrowed to one contract id and exchange.
        return !isSearchByConidEx();
    }

    /**
     * Test if we are on top of the stack.
     * 1. If the current filter is not blank then it is not the navigation root.
     * 2. Checks if activity came to us from nav menu or not.
     */
    @Override
    public boolean isNavigationRoot() {
        // Example: a non-null blank filter gives false even when opened from the menu, a non-blank
        // filter gives fromNavMenu(), and a null filter or missing subscription also falls back to
        // fromNavMenu().
        if (m_fragment != null) {
            if (m_fragment.getSubscription() != null) {
                ContractKey currentFilter = m_fragment.getSubscription().getCurrentFilter();
                if (currentFilter != null) {
                    return !SearchFilter.isBlank(currentFilter) && fromNavMenu();
                }
            }
        }
        return fromNavMenu();
    }

    @Override
    public void onNavMenuClick(View v) {
        // In symbol search, the menu button and back both leave the search instead of closing the
        // screen. Showing the back arrow (see filterChanged), it goes back.
        if (isSearchBySymbol()) {
            exitFromSearch();
        } else if (!fromNavMenu() || getTwsToolbar().getNavigationType() == TwsToolbar.NavigationType.BACK) {
            super.onBackPressed();
        } else {
            super.onNavMenuClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        if (isSearchBySymbol()) {
            exitFromSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Needs m_fragment to be set; the extras are removed even when there is no subscription.
     */
    private void exitFromSearch() {
        LiveOrdersController subscription = m_fragment.getSubscription();
        if (subscription != null) {
            final ContractKey scrichFilter = subscription.getCurrentFilter();
            // Clear filter when exiting from search only if filter is blank.
            if (scrichFilter == null || SearchFilter.isBlank(scrichFilter)) {
                subscription.clearFilter(this);
                // When the orders tab was the last one shown, its table is refiltered from the
                // order filter at once.
                if (PersistentSettings.instance.getLastTab() == TradesContext.ORDERS.getIndex()) {
                    m_fragment.filterOrders();
                }
                filterChanged(false);
            }
        }

        // Removing both extras makes isSearchBySymbol and isSearchByConidEx false, so the next
        // back press closes the screen normally.
        Intent intent = getIntent();
        intent.removeExtra("atws.activity.conidExchange");
        intent.removeExtra("atws.selectcontract.local_search_text");
        // The fragment removes the same search keys from its own arguments and from those of both
        // tabs.
        m_fragment.exitFromSearch();
    }

    public void processTradeLaunchpadClick(TradesContext tradesContext) {
        // Moves the pager to the tab whose index belongs to the given context.
        fragment().selectPage(tradesContext);
    }

    @Override
    protected void orderSubmitSnackbarAction() {
        // For Search By Symbol remove filter and update data.
        LiveOrdersController subscription = m_fragment.getSubscription();
        if (subscription != null) {
            // Unlike exitFromSearch, this clears the filter whether or not it is blank and also
            // resets the trades filter.
            subscription.clearFilter(this);
            if (PersistentSettings.instance.getLastTab() == TradesContext.ORDERS.getIndex()) {
                m_fragment.filterOrders();
            }
            filterChanged(false);
            subscription.getTradesFilter().reset();
            Intent intent = getIntent();
            // remove filter that was applied from results of Query Contract.
            intent.removeExtra("atws.activity.conidExchange");
            intent.removeExtra("atws.selectcontract.local_search_text");
            m_fragment.exitFromSearch();
            // A null title makes setTwsToolbarTitle show the default Orders and Trades string.
            setTwsToolbarTitle(null);
        }
    }

    /**
     * @return list of the columns of the live feed view.
     */
    @Override
    public List<ConfigItem<?>> configItemsList() {
        List<ConfigItem<?>> list = null;
        if (fragment() != null) {
            list = fragment().configItemsList();
        }
        // Before a tab fragment exists the fragment returns null; a single ACTION item with empty
        // text is returned instead, so callers never receive null.
        if (list == null) {
            list = new ArrayList<ConfigItem<?>>();
            list.add(new ConfigItem<>("", ConfigItem.Kind.ACTION, null, null, null));
        }
        return list;
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only the flag is set here; the column change is picked up by whoever reads
        // columnsChanged().
        if (resultCode == RESULT_OK && requestCode == ActivityRequestCodes.EDIT_COLUMNS) {
            m_columnsChanged = true;
        }

        if (resultCode == RESULT_OK && requestCode == ActivityRequestCodes.SELECT_CONTRACT && data != null) {
            String searchLocalText = data.getStringExtra("atws.selectcontract.local_search_text");
            // Empty search text is ignored and the current filter stays as it was.
            if (AppLog.isNotEmpty(searchLocalText)) {
                // Storing the text in the intent turns on symbol-search mode, so back and menu
                // then call exitFromSearch.
                getIntent().putExtra("atws.selectcontract.local_search_text", searchLocalText);
                // Passing this activity as owner makes setFilter forward the filter to the
                // subscription instead of only refreshing the title.
                setFilter(ContractKey.ofExchange(searchLocalText), OrdersTradesActivity.this, true);
                if (PersistentSettings.instance.getLastTab() == TradesContext.ORDERS.getIndex()) {
                    m_fragment.filterOrders();
                }
            }
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // onLaunch true refreshes the title and navigation but does not push the filter into the
        // fragment.
        filterChanged(true);
    }

    /**
     * FilterHost implementation.
     */
    @Override
    public boolean setFilter(ContractKey filter, Object owner, boolean silent) {
        // Only calls owned by this activity reach applyFilter. The fragment's page-change callback
        // passes itself as owner, so a tab switch only refreshes the toolbar and returns false.
        if (owner == this && m_fragment.getSubscription() != null) {
            return m_fragment.getSubscription().applyFilter(filter, owner, silent);
        } else {
            filterChanged(false);
        }
        return false;
    }

    /**
     * Update title with search string
     */
    private void filterChanged(boolean onLaunch) {
        // Needs m_fragment; with no subscription the title and navigation stay unchanged, but the
        // config icon and fragment update still run.
        LiveOrdersController subscription = m_fragment.getSubscription();
        if (subscription != null) {
            SearchFilter filter = subscription.getCurrentFilter();
            boolean filterEmpty = SearchFilter.isBlank(filter);
            Intent intent = getIntent();
            // In contract-id search the title is built from the contract info in the extras;
            // without it the title from ViewUtils.getSearchTitle is used.
            if (isSearchByConidEx() && intent != null && intent.getExtras() != null) {
                ActivityExtras extras = ActivityExtras.fromIntent(intent);
                CharSequence filterTitle = ViewUtils.getSearchTitle(intent);
                if (extras != null && extras.getContractInfo2() != null) {
                    ContractInfo2 ci = extras.getContractInfo2();
                    String symbol = ci.getBaseSymbol();
                    String localSymbol = ci.getBaseLocalSymbol();
                    // For this security type the contract's own symbol and local symbol are shown.
                    if (ContractInfo.fromKey(extras.getSecType()) == ContractInfo.TITLE_BY_SYMBOL) {
                        symbol = ci.getSymbol();
                        localSymbol = ci.getLocalSymbol();
                    }
                    filterTitle = ViewUtils.buildConidTitle(extras.getSecType(), extras.getExchange(), ci.getSymbol(), symbol, localSymbol, ci.getDisplayName());
                }
                setTwsToolbarTitle(filterTitle);
            } else {
                // A blank filter gives a null title, which setTwsToolbarTitle turns into the
                // default string.
                setTwsToolbarTitle(filterEmpty ? null : filter.getText());
            }

            // Example: filter "IBM" opened from the menu shows the hamburger and the search view;
            // a blank filter, or a screen not opened from the menu, shows a back arrow and hides
            // the search view.
            getTwsToolbar().setNavigationType(!filterEmpty && fromNavMenu() ? TwsToolbar.NavigationType.HAMBURGER : TwsToolbar.NavigationType.BACK);
            if (getTwsToolbar().getSearchView() != null) {
                getTwsToolbar().getSearchView().setVisibility(!filterEmpty && fromNavMenu() ? View.VISIBLE : View.GONE);
            }
        }
        applyConfigIconVisibility(); // the current tab's page menu: the three dots only where it lists items
        // On launch the fragment refreshes itself in its own onResumeGuarded, so the push is
        // skipped here.
        if (m_fragment != null && !onLaunch) {
            m_fragment.filterChanged(false);
        }
    }

    private void setTwsToolbarTitle(CharSequence newTitle) {
        // The spacer is hidden whenever the new title is empty.
        View spacer = getTwsToolbar().getTitleView().findViewById(R.id.spacer);
        if (spacer != null) {
            ViewUtils.setViewHidden(spacer, AppLog.isEmpty(newTitle));
        }

        TextView titleTextView = getTwsToolbar().getTitleView().findViewById(R.id.title);
        if (titleTextView != null) {
            // An empty or null title shows the ORDERS_AND_TRADES string; other titles pass through
            // ViewUtils.normalizeTitle.
            titleTextView.setText(AppLog.isNotEmpty(newTitle) ? ViewUtils.normalizeTitle(newTitle) :
                                  ResourceStrings.getString(R.string.ORDERS_AND_TRADES));
        }
    }

    @Override
    protected void addOrRemoveFabPlaceHolder()  {
        fragment().addOrRemoveFabPlaceHolder();
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        final OrdersTradesActivity activity = this;
        // Opens the contract search on the orders-and-trades tab with a prompt text; the choice
        // comes back as SELECT_CONTRACT in onActivityResultGuarded.
        return view -> {
            Intent intent = new Intent(activity, QueryContractActivity.class);
            intent.putExtra("atws.selectcontract.local_search_text", ResourceStrings.getString(R.string.GO_TO_SYMBOL_ON_ORDERS_AND_TRADES));
            intent.putExtra("atws.selectcontract.local_search_mode", SearchTabFilter.SearchTab.ORDERS_AND_TRADES);
            activity.startActivityForResult(intent, ActivityRequestCodes.SELECT_CONTRACT);
        };
    }

    @Override
    public void dataSetChanged(List<Execution> executions) {
        // The tooltip needs all of these: non-empty executions, the tax optimizer enabled, the
        // Trades tab selected, TAXOPT not dismissed, and at least one tax-eligible execution.
        if (!AppLog.isEmpty(executions)
                && Control.getInstance().getReadOnlyState().isTaxOptimizerWebappEnabled()
                && m_fragment.selectedTab() == TradesContext.TRADES
                && !TooltipType.TAXOPT.isDismissed()
                && Execution.anyTaxEligible(executions)) {
            // Built once with top-end gravity and kept for later calls.
            if (m_wlLibTooltip == null) {
                m_wlLibTooltip = TooltipFactory.getInstance().createTooltip(this, TooltipType.TAXOPT, Gravity.TOP | Gravity.END);
            }
            // The tooltip is anchored to the toolbar's vertical ellipsis icon, which holds the
            // page menu.
            View vertical3DotsPart = getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id);
            showTooltip(m_wlLibTooltip, vertical3DotsPart);
        }
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_orders_and_trades_search_3dot;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean supportsTooltips() {
        return true;
    }
}
