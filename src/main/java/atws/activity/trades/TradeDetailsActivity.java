/*
 * Shows the details of one trade execution as a list of name/value rows. On creation the activity
 * reuses a subscription found by locateSubscription, or builds a new one from the exec id and time
 * in the launching intent. The subscription asks Control for the execution details, and its
 * callback returns the Execution through setTradeData, which stores it and posts onTradeDetails to
 * the UI thread. onTradeDetails rebuilds the adapter rows and may reveal a tax lot button with a
 * tooltip. The subscription keeps the last Execution while an activity is bound, so a rebound
 * screen is refilled from it or triggers a new request.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import utils.AppLog;

import app.control.Control;
import control.OrderSide;
import app.executions.Execution;
import app.executions.ExecutionCallback;
import app.ui.trades.ValueFormatter;

import atws.activity.base.BaseActivity;
import atws.activity.webdrv.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableListAdapter;
import atws.shared.ui.tooltip.BaseTooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ViewUtils;

import columns.ColumnSpec;
import account.Account;
import account.AccountManager;
import data.rows.OrderRowModel;
import model.ActivityModel;

import java.util.ArrayList;
import java.util.Calendar;

public class TradeDetailsActivity extends BaseActivity<TradeDetailsActivity.TradeDetailsSubscription> {

    /**
     * Base column set for every request: subscribe builds each request's spec from this with new
     * ColumnSpec(MKT_FLAGS), then may add one more column.
     */
    private static final ColumnSpec MKT_FLAGS = new ColumnSpec(2, 5, 6, 10, 4, 13, 35, 11, 12, 7, 20, 21, 22, 28, 31, 23, 14, 1);
    /**
     * Created only after setContentView, because the adapter's constructor looks up
     * R.id.trade_list in the activity layout and attaches itself to it.
     */
    private TradeDetailListAdapter m_adapter;
    /**
     * Kept beyond onCreateGuarded because the tax lot button's click handler passes it to the tax
     * optimizer screen.
     */
    private String m_symbol;
    /**
     * Created on the first tax lot display and set back to null once its tooltip type reports
     * dismissed.
     */
    private BaseTooltip m_wlLibTooltip;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.TRADE_DETAILS;
    }

    /**
     * Returns the field set at the start of onCreateGuarded, so it is null before that method
     * runs.
     */
    @Override
    protected TradeDetailsSubscription getSubscription() {
        return m_tradeSubscription;
    }

    private TradeDetailsSubscription m_tradeSubscription;

    /**
     * The subscription is chosen before the layout is set, and the adapter is built after it,
     * because the adapter needs views from R.layout.trade_detail.
     */
    @Override
    protected void onCreateGuarded(Bundle bundle) {
        TradeDetailsSubscription subscription = locateSubscription();
        String execId = getIntent().getStringExtra("atws.trade.execId");
        String time = getIntent().getStringExtra("atws.trade.time");
        // A non-null located subscription keeps its stored Execution and request state; a new one
        // registers itself with SubscriptionKeys in its constructor.
        m_tradeSubscription = subscription != null ? subscription : new TradeDetailsSubscription(execId, time, createSubscriptionKey());

        setContentView(R.layout.trade_detail);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        m_adapter = new TradeDetailListAdapter(this);
        Bundle extras = getIntent().getExtras();
        // With no extras at all, both symbol and exchange fall back to "" rather than null.
        m_symbol = extras != null ? extras.getString("atws.trade.symbol") : "";
        String exchange = extras != null ? extras.getString("atws.trade.info") : "";

        TextView symbol = (TextView) findViewById(R.id.symbol);
        ViewUtils.setViewTag(symbol, m_symbol, "SYMBOL");
        TextView exchangeView = (TextView) findViewById(R.id.exchange);
        ViewUtils.setViewTag(exchangeView, exchange, "EXCHANGE");
        symbol.setText(ViewUtils.toDisplayText(m_symbol));
        exchangeView.setText(exchange);

        // watermark with the user name
        String userName = Control.getInstance().getUserName();
        TextView watermarkText = (TextView) findViewById(R.id.watermark_text);
        // An empty user name hides the watermark view instead of showing blank text.
        if (AppLog.isNotEmpty(userName)) {
            watermarkText.setText(userName.toUpperCase());
        } else {
            watermarkText.setVisibility(View.GONE);
        }
    }

    /**
     * Called on the UI thread by setTradeData. A null execution returns early and leaves the
     * current rows as they are; otherwise the rows are cleared and refilled in a fixed order, each
     * row added only when its value is non-empty, and the list is notified once at the end.
     */
    public void onTradeDetails(Execution execution) {
        if (execution == null) {
            return;
        }
        ArrayList<TradeDetailRow> rows = m_adapter.getRows();
        rows.clear();
        final Character side = execution.getSide();
        final String contractDesc = execution.getDescription();
        final String unit = execution.getSize();
        final String formattedUnit = execution.getFormattedSize();
        final String value = execution.getLast();
        final String exchange = execution.getExchange();
        final String account = execution.getAccount();
        final String accountAlloc = execution.getAccountAllocId();
        final String ibEntity = execution.getInvestTradeName();
        final String exchTradeId = execution.getExchExecId();
        final String exchangeOrderId = execution.getExchOrderId();
        final String orderId = execution.getOrderId();
        final boolean taxEligible = execution.isTaxEligible();

        final String time = ValueFormatter.formatDate(execution, Calendar.getInstance());

        final String commission = ValueFormatter.formatCommission(execution);

        final String total = ValueFormatter.formatNetAmount(execution);

        final String realizedPnl = ValueFormatter.formatRealPnl(execution);

        final Resources resources = getResources();
        // A null side gives a null orderSide, which drops the ACTION row and forces the raw size
        // branch below.
        OrderSide orderSide = side != null ? OrderSide.fromCode(side) : null;

        // The contract description replaces the side's display name only when the side uses
        // descriptions and the description is non-empty.
        if (orderSide != null)
            rows.add(new TradeDetailRow(resources.getString(R.string.ACTION),
                    AppLog.isNotEmpty(contractDesc) && orderSide.usesDescription() ? contractDesc : orderSide.getDisplayName(), PrivacyMode.NORMAL));

        // The formatted size is used only for sides that use descriptions; otherwise the raw size
        // is shown, e.g. a null side with size "100" yields a SIZE row of "100".
        if (AppLog.isNotEmpty(formattedUnit) && orderSide != null && orderSide.usesDescription())
            rows.add(new TradeDetailRow(resources.getString(R.string.SIZE), formattedUnit, PrivacyMode.HIDE));
        else if (!AppLog.isEmpty(unit))
            rows.add(new TradeDetailRow(resources.getString(R.string.SIZE), unit, PrivacyMode.HIDE));

        if (AppLog.isNotEmpty(value))
            rows.add(new TradeDetailRow(resources.getString(R.string.PRICE), value, PrivacyMode.NORMAL));

        if (AppLog.isNotEmpty(exchange))
            rows.add(new TradeDetailRow(resources.getString(R.string.EXCHANGE), exchange, PrivacyMode.NORMAL));

        if (AppLog.isNotEmpty(time))
            rows.add(new TradeDetailRow(resources.getString(R.string.TIME), time, PrivacyMode.NORMAL));

        // The privacy modes chosen here (MASK for the account, HIDE for size, net amount and P&L)
        // are applied to the value view in RowViewHolder.bind.
        if (AppLog.isNotEmpty(account))
            rows.add(new TradeDetailRow(resources.getString(R.string.ACCOUNT), account, PrivacyMode.MASK));

        if (AppLog.isNotEmpty(ibEntity))
            rows.add(new TradeDetailRow(resources.getString(R.string.NAME), ibEntity, PrivacyMode.NORMAL));

        // The same formatted value is labelled as a regulatory fee instead of a commission when
        // execution.isZero() is true.
        if (AppLog.isNotEmpty((commission)))
            rows.add(new TradeDetailRow(resources.getString(execution.isZero() ? R.string.REGULATORY_FEE : R.string.COMMISSION), commission, PrivacyMode.NORMAL));

        if (AppLog.isNotEmpty(total))
            rows.add(new TradeDetailRow(resources.getString(R.string.NET_AMOUNT), total, PrivacyMode.HIDE));

        if (AppLog.isNotEmpty(realizedPnl))
            rows.add(new TradeDetailRow(resources.getString(R.string.REALIZED_PNL), realizedPnl, PrivacyMode.HIDE));

        if (AppLog.isNotEmpty(exchTradeId))
            rows.add(new TradeDetailRow(resources.getString(R.string.EXCH_EXEC_ID), exchTradeId, PrivacyMode.NORMAL));

        if (AppLog.isNotEmpty((exchangeOrderId)))
            rows.add(new TradeDetailRow(resources.getString(R.string.EXCH_ORDER_ID), exchangeOrderId, PrivacyMode.NORMAL));

        if (AppLog.isNotEmpty(orderId))
            rows.add(new TradeDetailRow(resources.getString(R.string.ORDER_ID), orderId, PrivacyMode.NORMAL));

        // The allocation id, not the displayed account, decides whether the trade belongs to a
        // trading account.
        Account acct = null;
        if (AppLog.isNotEmpty(accountAlloc)) {
            acct = AccountManager.findAccount(accountAlloc);
        }
        boolean isTradeForAccount = acct != null && acct.isTradingAccount();

        // All four conditions must hold for the tax lot button to be made visible; otherwise, with
        // debug logging on, the message names each failing condition.
        if (Control.getInstance().getReadOnlyState().isTaxOptimizerWebappEnabled() && taxEligible
                && isTradeForAccount
                && AppLog.isNotEmpty(exchTradeId)) {
            // Copied into a final local so the click listener can capture it.
            final String tradeId = exchTradeId;
            ViewUtils.setVisible((ViewGroup) findViewById(R.id.tax_lot_button_container), true);
            Button button = (Button) findViewById(R.id.tax_lot_button);
            final String companyName = execution.getCompanyName();
            final TradeDetailsActivity self = this;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When startFullAuthIfNeeded returns true the click ends here and the tax
                    // optimizer screen is not started.
                    if (startFullAuthIfNeeded())
                        return;
                    int conid = ActivityModel.parseConid(execution.getConidEx());
                    // Integer.MAX_VALUE marks a missing conid
                    Intent intent = TaxOptimizerWebAppActivity.getStartIntent(self,
                            conid == Integer.MAX_VALUE ? null : conid,
                            m_symbol,
                            companyName,
                            tradeId,
                            accountAlloc);
                    startActivity(intent);
                }
            });
            // On the first pass the tooltip is created; on later passes a dismissed type clears
            // it, so showTooltip then receives null.
            TooltipType type = TooltipType.TAXOPT_IN_TRADE;
            if (m_wlLibTooltip == null) {
                m_wlLibTooltip = TooltipFactory.getInstance().createTooltip(self, type, 49);
            } else if (type.isDismissed()) {
                m_wlLibTooltip = null;
            }
            showTooltip(m_wlLibTooltip, button);

        } else if (AppLog.isDebugEnabled()) {
            AppLog.debug("Taxlot button was hidden due: " + (!Control.getInstance().getReadOnlyState().isTaxOptimizerWebappEnabled() ? " no allowed feature received" : "") +
                    (!taxEligible ? " no Tax eligible flag received" : "") +
                    (!isTradeForAccount ? " trade was made not for account" : "") +
                    (AppLog.isEmpty(exchTradeId) ? " no trade id found" : ""));
        }


        // One notification after the whole rebuild, so the list redraws once per execution.
        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_symbol_exchange;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected boolean showNavMenu() {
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

    /**
     * Holds one label, value and privacy mode; the package-private constructor means rows are
     * built here in onTradeDetails.
     */
    public static class TradeDetailRow extends OrderRowModel {

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        PrivacyMode getPrivacyMode() {
            return privacyMode;
        }

        TradeDetailRow(String name, String value, PrivacyMode privacyMode) {
            this.name = name;
            this.value = value;
            this.privacyMode = privacyMode;
        }

        private String name, value;
        private PrivacyMode privacyMode;
    }

    /**
     * One column whose cells are RowViewHolders; TradeDetailListAdapter creates it with an empty
     * names array.
     */
    public static class TradeDetailColumnAdapter extends TableColumn {

        @Override
        public TableCell createCell(View view) {
            return new RowViewHolder(view);
        }

        TradeDetailColumnAdapter(String[] columnNames) {
            super(100, Gravity.START, R.id.column_0, columnNames);
        }

        private static class RowViewHolder extends TableCell {
            private final TextView nameView;
            private final FormattedTextView valueView;

            /**
             * Looks up the name and value views once per row view, so bind only sets text.
             */
            RowViewHolder(View converted) {
                super(converted);
                nameView = (TextView) converted.findViewById(R.id.name);
                valueView = (FormattedTextView) converted.findViewById(R.id.value);
            }

            @Override
            public void bind(OrderRowModel row) {
                // Rows of any other type are ignored and the views keep their previous content.
                if (row instanceof TradeDetailRow) {
                    TradeDetailRow trade = (TradeDetailRow) row;
                    nameView.setText(trade.getName());
                    valueView.setText(trade.getValue());
                    PrivacyMode pm = trade.getPrivacyMode();
                    // Set after the text so the value view applies NORMAL, MASK or HIDE to the
                    // value just bound.
                    valueView.initPrivacyDisplayMode(pm);
                }
            }
        }
    }

    /**
     * Attaches itself to R.id.trade_list in its constructor, so it must be built after the
     * activity's content view is set.
     */
    public static class TradeDetailListAdapter extends TableListAdapter<TradeDetailRow> {
        TradeDetailListAdapter(Activity activity) {
            super(activity, R.layout.trade_detail_row_layout, 0, new TradeDetailColumnAdapter(new String[0]));
            ListView lst = (ListView) activity.findViewById(R.id.trade_list);
            lst.setAdapter(this);
        }
    }

    /**
     * Forwards each received Execution into the subscription; errors are only logged, so the
     * screen keeps whatever rows it already shows.
     */
    private static class TradeDetailsProcessorCallback implements ExecutionCallback {

        TradeDetailsProcessorCallback(TradeDetailsSubscription trd) {
            subscription = trd;
        }

        @Override
        public void onExecution(Execution execution) {
            subscription.setTradeData(execution);
        }

        @Override
        public void onError(String fault) {
            AppLog.error("TradeDetailsProcessor fail: " + fault);
        }

        private TradeDetailsSubscription subscription;
    }


    /**
     * Holds the exec id and time used for requests and the last Execution received, and moves that
     * data to whichever activity is bound.
     */
    public static class TradeDetailsSubscription extends BaseSubscription<TradeDetailsActivity> {
        private Execution tradeData;
        private final String execId;
        private final String time;

        /**
         * First bind goes through onActivityReady, which uses the same reattach path as rebind.
         */
        @Override
        protected void bind(Activity activity) {
            onActivityReady((TradeDetailsActivity) activity);
        }

        protected void onActivityReady(TradeDetailsActivity activity) {
            reattachActivity(activity);
        }

        @Override
        protected void rebind(Activity activity) {
            reattachActivity((TradeDetailsActivity) activity);
        }

        @Override
        protected void unbind(Activity activity) {
            // Routed through detachActivity, which also clears the stored Execution.
            detachActivity((TradeDetailsActivity) activity);
        }

        /**
         * Registers itself with SubscriptionKeys on construction; subscribe registers it again
         * after each request.
         */
        TradeDetailsSubscription(String execId, String time, SubscriptionKey key) {
            super(key);
            this.execId = execId;
            this.time = time;
            SubscriptionKeys.register(this);
        }


        /**
         * Clearing tradeData here means the next reattach finds no data and, if still subscribed,
         * requests the details again.
         */
        protected void detachActivity(TradeDetailsActivity activity) {
            super.unbind(activity);
            tradeData = null;
        }

        /**
         * Pushes the stored Execution, possibly null, to the new activity; onTradeDetails ignores
         * null, so a request is then made only when the subscription is subscribed.
         */
        protected void reattachActivity(TradeDetailsActivity activity) {
            setTradeData(tradeData);
            if (tradeData == null && isSubscribed()) {
                // a screen bound again asks for the details again, as the data start does
                subscribe();
            }
        }

        /**
         * Each call sends a new request with a new callback; the extra column is added under the
         * same feature check that gates the tax lot button.
         */
        @Override
        protected void subscribe() {
            Control control = Control.getInstance();
            ColumnSpec columnSpec = new ColumnSpec(MKT_FLAGS);
            if (Control.getInstance().getReadOnlyState().isTaxOptimizerWebappEnabled()) {
                columnSpec.add(34);
            }
            control.requestExecutionDetails(execId, time, columnSpec, new TradeDetailsProcessorCallback(this));
            SubscriptionKeys.register(this);
        }

        /**
         * Only drops the stored Execution.
         */
        @Override
        protected void unsubscribe() {
            tradeData = null;
        }

        /**
         * Stores the data even when no activity is bound, so a later reattach can show it;
         * runOnUiThread runs the update at once when already on the UI thread, otherwise posts it.
         */
        void setTradeData(Execution trade_data) {
            tradeData = trade_data;
            final TradeDetailsActivity activity = (TradeDetailsActivity) getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showTradeDetails(activity, trade_data);
                    }
                });
            }
        }

        private static void showTradeDetails(TradeDetailsActivity activity, Execution trade_data) {
            activity.onTradeDetails(trade_data);
        }

    }
}
