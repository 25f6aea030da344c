/*
 * Shows the trades list for a PortfolioData subscription, optionally narrowed to one contract or
 * one day, and opens a details screen when a trade row is tapped. onViewCreatedGuarded builds the
 * adapter, the optional day selector and the viewport helper. onResumeGuarded then subscribes with
 * any filter from the arguments, applies the column set, refreshes the adapter and restores the
 * scroll position. The subscription is found by key or created once and cached, and the list
 * footers are rebuilt on each data change. It also builds the menu items for managing columns and
 * opening the tax optimizer.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;

import atws.activity.base.BaseWithTradeLaunchpadFragment;
import atws.activity.base.SubscriptionProvider;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.liveorders.SearchArgs;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.MarketDataHost;
import atws.shared.activity.config.ConfigItem;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.SelectionAdapter;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.ColumnsRegistry;
import atws.shared.ui.table.ExpandedRowData;
import atws.shared.util.SelectContractArgs;
import atws.shared.util.ViewUtils;
import atws.shared.util.ViewportPositionHelper;

import columns.ColumnSpec;

import contract.ContractInfo;

import app.control.Control;

import data.query.base.Criteria;
import app.ui.trades.ContractKey;
import app.ui.trades.TradesTableModel;

import marketdata.DataItem;

import text.TemplateFormatter;

import java.util.ArrayList;
import java.util.List;

public class TradesFragment extends BaseWithTradeLaunchpadFragment implements MarketDataHost.Listener {

    @Override
    protected void onResumeGuarded() {
        PortfolioData subscription = getSubscription();
        String conidEx = getArguments().getString("atws.activity.conidExchange");
        // When the argument is missing, the filter id defaults to Long.MAX_VALUE. A subscribe call
        // happens only if a conidExchange is given or AppLog.isValidId accepts the id, and its
        // result records whether the subscription changed.
        long filterId = getArguments().getLong("atws.act.order.orderId", Long.MAX_VALUE);
        boolean lastSubscriptionChanged = false;
        if (AppLog.isNotEmpty(conidEx) || AppLog.isValidId(filterId)) {
            lastSubscriptionChanged = subscription.subscribe(ContractKey.ofSymbol(conidEx).withLastTradeTime(filterId), this, false);
        }
        m_adapter.setTrades(subscription.getTrades());
        // The requested column set is the fixed BASE_FLAGS plus the columns the adapter currently
        // shows, plus id 34 when the tax optimizer webapp is enabled.
        ColumnSpec spec = new ColumnSpec(BASE_FLAGS);
        spec.addAll(m_adapter.getColumnFlags());
        if (Control.getInstance().getReadOnlyState().isTaxOptimizerWebappEnabled()) {
            spec.add(Integer.valueOf(34));
        }
        // applyColumns reports whether the visible columns changed; together with the subscribe
        // result above, this decides whether one reloadData call is needed at the end.
        boolean visibleColumnsChanged = subscription.applyColumns(spec);
        m_adapter.refreshRows();
        m_adapter.refreshColumns();
        m_adapter.resetRows();
        m_adapter.notifyDataSetChanged();
        // Posting moves the restore to a later pass of the UI thread, after the data change above
        // is queued. The position read here is the one that resubscribed or onSaveInstanceGuarded
        // stored in the arguments.
        m_tradesList.post(new Runnable() {
            @Override
            public void run() {
                m_viewPortRestoreLogic.restoreViewport(getArguments());
            }
        });
        if (visibleColumnsChanged || lastSubscriptionChanged) {
            getSubscription().reloadData();
        }
        // Runs last so the day selector matches the filter left by the subscribe call above.
        filterChanged();
    }

    /**
     * Show or hide day selector
     */
    public void filterChanged() {
        // Returns early when onViewCreatedGuarded has not yet built the adapter.
        if (m_adapter == null) {
            return;
        }
        ContractKey filter = getSubscription().getFilter();
        // No filter selects the first day. A blank filter restores the day index kept by the
        // subscription. Any other filter marks the adapter as filtered and hides the day selector.
        if (filter == null) {
            m_adapter.setFilterActive(false);
            if (m_tradesDayAdapter != null) {
                m_tradesDayAdapter.setSelectedItem(m_tradesDayAdapter.getDayItem(0));
                m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else if (ContractKey.isBlank(filter)) {
            m_adapter.setFilterActive(false);
            if (m_tradesDayAdapter != null) {
                m_tradesDayAdapter.setSelectedItem(m_tradesDayAdapter.getDayItem(getSubscription().getSelectedDay()));
                m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else {
            m_adapter.setFilterActive(true);
            m_dayRecyclerViewHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Cached subscription, filled on the first getSubscription call. addOrRemoveRegulatoryFeeNote
     * reads it directly and so does nothing before that call.
     */
    private PortfolioData m_subscription;

    @Override
    public PortfolioData getSubscription() {
        // The lookup comes first, so a subscription already registered under the same key is
        // reused.
        if (m_subscription == null) {
            m_subscription = (PortfolioData) locateSubscription(createSubscriptionKey());
        }
        if (m_subscription == null) {
            BaseSubscription parentSubscription = null;
            Fragment parent = getParentFragment();
            Activity activity = getActivity();
            // A parent fragment that is a SubscriptionProvider takes precedence over the activity;
            // if neither provides one, the new PortfolioData gets a null parent.
            if (parent != null && parent instanceof SubscriptionProvider) {
                parentSubscription = ((SubscriptionProvider) parent).getSubscription();
            } else if (activity instanceof SubscriptionProvider) {
                parentSubscription = ((SubscriptionProvider) activity).getSubscription();
            }
            m_subscription = new PortfolioData(createSubscriptionKey(), parentSubscription);
            SubscriptionKeys.register(m_subscription);
        }
        return m_subscription;
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public void showDataAvailabilityDialog(String msg, DataItem dataItem) {
    }

    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // A search by conidExchange or a filter reset gets a key made of this class name and the
        // intent counter argument (-1 when it is absent or there are no arguments), so it does not
        // share the common TRADES subscription.
        return isSearchByConIdEx() || isResetFilterRequired() ? new BaseSubscription.SubscriptionKey(TradesFragment.class.toString(), getArguments() != null ? getArguments().getInt("atws.intent.counter", -1) : -1) : SubscriptionKeys.TRADES;
    }


    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.trades, null);
        return v;
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle bundle) {
        m_adapter = new TradesAdapter(this);
        HorizontalScrollView hScrollView = v.findViewById(R.id.h_scroll);
        ViewUtils.initHorizontalScroll(hScrollView, 2000);
        TextView tableHeader = v.findViewById(R.id.table_header);
        ContractKey filter = getSubscription().getFilter();
        // The "for symbol" header appears only for a conidExchange search whose filter has a
        // contract.
        if (tableHeader != null && isSearchByConIdEx() && ContractKey.hasContract((Criteria) filter)) {
            tableHeader.setText(TemplateFormatter.format(ResourceStrings.getString(R.string.FOR_SYMBOL), filter.getDisplayName()));
            tableHeader.setVisibility(View.VISIBLE);
        }
        m_dayRecyclerView = v.findViewById(R.id.dayRecyclerView);
        m_dayRecyclerViewHolder = v.findViewById(R.id.dayRecyclerViewHolder);
        // The day selector is built only when seven-day trades are allowed; otherwise its holder
        // is hidden and m_tradesDayAdapter stays null, which filterChanged and
        // onSaveInstanceGuarded check for.
        if (Control.getInstance().getReadOnlyState().isAllowSevenDaysTrades()) {
            m_tradesDayAdapter = new TradesDayAdapter(getActivity());
            m_dayRecyclerView.setAdapter(m_tradesDayAdapter);
            m_tradesDayAdapter.setSelectionListener(new SelectionAdapter.SelectionChangeListener() {
                @Override
                public void onSelectionChanged(SelectionAdapter adapter, int[] selected, int[] outUnselected) {
                    TradesDayAdapter.DayItem dayItem = (TradesDayAdapter.DayItem) ((TradesDayAdapter) adapter).getSelectedItem();
                    // The chosen day index is stored on the subscription before resubscribing, so
                    // filterChanged can reselect it later for a blank filter. Inside this
                    // anonymous class, "this" is the listener, not the fragment.
                    getSubscription().setSelectedDay(m_tradesDayAdapter.getDayIndex(dayItem));
                    getSubscription().subscribe(ContractKey.ofTradeTime(dayItem.lastTradeTime), this, true);
                }
            });
        } else {
            m_dayRecyclerViewHolder.setVisibility(View.GONE);
        }
        // list with trade executions
        m_tradesList = v.findViewById(R.id.trades_list);
        m_viewPortRestoreLogic = new ViewportPositionHelper(m_tradesList);
        m_viewPortRestoreLogic.restoreViewport(bundle);
        m_tradesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TradeRow tr = (TradeRow) m_adapter.getItem(position);
                if (tr == null || !tr.isTrade()) {
                    // Nothing to do, it's a summary row.
                    return;
                }
                openTradeDetails(tr);
            }
        });
        updateListFooters();
    }

    private void openTradeDetails(TradeRow tradeRow) {
        Intent intent = new Intent(getActivity(), TradeDetailsActivity.class);
        intent.putExtra("atws.trade.execId", tradeRow.getExecId());
        String symbol = tradeRow.getDisplayName();
        // Description-only contracts use the execution's contract description as the symbol and
        // get no info extra; all others send getDisplayName and the row info.
        if (tradeRow.getSecType() == ContractInfo.DESCRIPTION_ONLY) {
            symbol = tradeRow.getExecution().getContractDescription2();
        } else {
            intent.putExtra("atws.trade.info", tradeRow.getInfo());
        }
        intent.putExtra("atws.trade.symbol", symbol);
        intent.putExtra("atws.trade.time", tradeRow.getExecution().getTradeTime());
        intent.putExtra("atws.activity.secType", tradeRow.getSecType().toString());
        startActivity(intent);
    }

    private ListView m_tradesList;
    private TradesAdapter m_adapter;
    private View m_regulatoryFeesView;
    private ViewportPositionHelper m_viewPortRestoreLogic;
    private TradesDayAdapter m_tradesDayAdapter;
    private View m_dayRecyclerViewHolder;
    private RecyclerView m_dayRecyclerView;

    public TradesAdapter tradesAdapter() {
        return m_adapter;
    }

    /**
     * Saving into the arguments lets the posted restore in onResumeGuarded return to this position
     * later.
     */
    public void resubscribed() {
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewport(getArguments());
        }
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle b) {
        // The viewport goes into both the state bundle and the arguments. This needs the view to
        // have been created, because m_viewPortRestoreLogic is set there.
        m_viewPortRestoreLogic.saveViewport(b);
        m_viewPortRestoreLogic.saveViewport(getArguments());
        if (m_tradesDayAdapter != null) {
            b.putInt(TRADES_DAY_SELECTED, m_tradesDayAdapter.getDayIndex((TradesDayAdapter.DayItem) m_tradesDayAdapter.getSelectedItem()));
        }
        super.onSaveInstanceGuarded(b);
    }

    private static final String TRADES_DAY_SELECTED = "TradesActivity.tradesDaySelected";

    /**
     * Footers are rebuilt before the rows are refreshed; the update type is not consulted.
     */
    public void dataChanged(TradesTableModel.UpdateType updateType) {
        updateListFooters();
        m_adapter.refreshRows();
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Column ids that onResumeGuarded always requests, whatever columns the adapter shows.
     */
    private static final ColumnSpec BASE_FLAGS = new ColumnSpec(Integer.valueOf(0), Integer.valueOf(23), Integer.valueOf(24), Integer.valueOf(19), Integer.valueOf(28),
        Integer.valueOf(2), Integer.valueOf(17), Integer.valueOf(15), Integer.valueOf(1), Integer.valueOf(16), Integer.valueOf(18));


    /**
     * Keeps exactly one regulatory-fee footer while any sell trade exists. An existing footer is
     * removed first and then re-added, so repeated calls never stack it; when no view exists, one
     * is inflated only if a sell trade is present. For example, a first call with a sell trade
     * inflates and adds it, a second call removes and re-adds it, and a call after the sell trade
     * is gone removes it and drops the reference.
     */
    public void addOrRemoveRegulatoryFeeNote() {
        if (m_subscription != null) {
            if (m_regulatoryFeesView != null) {
                m_tradesList.removeFooterView(m_regulatoryFeesView);
            } else if (m_subscription.getTrades().hasSellTrade()) {
                m_regulatoryFeesView = getLayoutInflater().inflate(R.layout.regulatory_fees_row, null);
            }

            if (m_subscription.getTrades().hasSellTrade()) {
                m_tradesList.addFooterView(m_regulatoryFeesView, null, false);
            } else if (m_regulatoryFeesView != null) {
                m_regulatoryFeesView = null;
            }
        }
    }

    public void addOrRemoveFabPlaceHolder() {
        updateListFooters();
    }

    /**
     * Called from onViewCreatedGuarded, dataChanged and addOrRemoveFabPlaceHolder.
     */
    private void updateListFooters() {
        addOrRemoveRegulatoryFeeNote();
        addOrRemoveFabPlaceHolderToList(m_tradesList);
    }

    @Override
    public void onExpandedRowDataUpdate(ExpandedRowData expandedData) {
        m_adapter.setExpandedRow(expandedData);
    }

    public List<ConfigItem<?>> configItemsList() {
        List<ConfigItem<?>> list = new ArrayList<>();
        final TradesFragment fragment = this;
        Runnable generalSettingsRunnable = () -> {
            ColumnsModel columnsModel = ColumnsRegistry.getColumnsModel();
            WebAppColumnsChooserActivity.startActivityForResult(fragment.getActivity(), columnsModel);
        };
        // Manage columns is always the first item in the list.
        ConfigItem general = new ConfigItem(ResourceStrings.getString(R.string.MANAGE_COLUMNS), ConfigItem.Kind.ACTION, generalSettingsRunnable, null, "Columns");
        list.add(general);

        // The separator and the trade-launchpad item are added only outside a conidExchange
        // search, and only when the host is a TradeLaunchpadActivity.
        if (!isSearchByConIdEx()) {
            Activity activity = getActivity();
            if (activity instanceof TradeLaunchpadActivity) {
                list.add(new ConfigItem(ConfigItem.Kind.SEPARATOR));
                ((TradeLaunchpadActivity) activity).setupShowTradeLaunchpadConfigItem(list);
            }
        }

        // Select lots appears only when the tax optimizer is enabled and at least one trade in the
        // subscription is tax eligible.
        if (Control.getInstance().getReadOnlyState().isTaxOptimizerWebappEnabled() && app.executions.Execution.anyTaxEligible(getSubscription().getTrades().getTrades())) {
            Runnable optimizerRunnable = () -> {
                // The activity is read when the item runs, not when it is built. A missing
                // activity only logs a warning, and a blocked start does nothing.
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    if (!ConfigItemsHelper.isStartBlocked(activity)) {
                        activity.startActivity(ConfigItemsHelper.createWebAppIntent(activity, AppHolder.instance().taxOptimizerActivity(), SelectContractArgs.createArguments()));
                    }
                } else {
                    AppLog.warn("TradesFragment can't open TAX optimizer webapp due can't get activity to start");
                }
            };
            ConfigItem selectLots = new ConfigItem(ResourceStrings.getString(R.string.SELECT_LOTS), ConfigItem.Kind.ACTION, optimizerRunnable, null, "WebTaxOptimizer");
            list.add(selectLots);
        }
        return list;
    }

    /**
     * Both checks read the fragment arguments through SearchArgs, so they reflect how the fragment
     * was launched.
     */
    private boolean isSearchByConIdEx() {
        return SearchArgs.hasConidExchange(getArguments());
    }

    private boolean isResetFilterRequired() {
        return SearchArgs.isResetFilter(getArguments());
    }
}
