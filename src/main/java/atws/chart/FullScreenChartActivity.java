/*
 * Shows one contract's chart full-screen, either to trade from it or, when the intent's
 * price-select flag is set, to pick a price. onCreateGuarded reads the order record from the
 * intent extras, wraps the screen's subscription and record in a FullScreenChartSubscription
 * provider, and hands the view to FullScreenChartActLogic; resume binds and subscribes the
 * provider, and pause saves state and unsubscribes. ChartScreenSubscription, located again or made
 * anew, owns the chart handler and a working-orders feed whose model the chart draws. A price
 * picked on the chart reaches openOrderEditActivity, which opens the order ticket with the side
 * and price as extras.
 */
package atws.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Arrays;

import app.control.OrderRecord;
import app.orders.Order;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.liveorders.LiveOrdersSubscription;
import atws.shared.app.AppHolder;
import atws.shared.chart.ChartEventListener;
import atws.shared.chart.ChartSubscriptionProvider;
import atws.shared.chart.ChartView;
import atws.shared.chart.FullScreenChartActLogic;
import atws.shared.chart.FullScreenChartHost;
import atws.shared.chart.FullScreenChartSubscription;
import atws.shared.util.ViewUtils;
import columns.ColumnIds;
import control.OrderSide;
import model.ActivityModel;
import utils.AppLog;

/**
 * The chart of a contract on the whole screen, opened from its contract details with the
 * contract's extras: the contract's quote above the chart trader's chart (FullScreenChartActLogic);
 * a tap on the chart goes back. With price select, a price is to be picked on it.
 */
public class FullScreenChartActivity extends BaseActivity<FullScreenChartActivity.ChartScreenSubscription> implements FullScreenChartHost {
    /**
     * Boolean extra read in onCreateGuarded: true puts the chart in price-select mode, while
     * absent or false leaves it in chart-trader mode.
     */
    public static final String PRICE_SELECT = "atws.chart.priceSelect";

    private final FullScreenChartActLogic m_logic = new FullScreenChartActLogic();
    private ChartScreenSubscription m_subscription;
    /**
     * Set in onCreateGuarded; resume and pause bind, subscribe and release it.
     */
    private FullScreenChartSubscription m_provider;

    /**
     * Only the price-select flag is added; onCreateGuarded reads the order record from the
     * intent's ActivityExtras, so the caller must put those in as well.
     */
    public static Intent createIntent(Context context, boolean priceSelect) throws PackageManager.NameNotFoundException {
        return new Intent(context, FullScreenChartActivity.class).putExtra(PRICE_SELECT, priceSelect);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.full_screen_chart_activity);
        OrderRecord record = ActivityExtras.fromIntent(getIntent()).record();
        // This is the first call to getSubscription, which locates or creates the screen's
        // subscription before the provider wraps it.
        m_provider = new FullScreenChartSubscription(getSubscription(), record);
        // Gives the chart handler its working-orders model before the chart is attached and its
        // record set.
        getSubscription().showOrders(record);
        m_logic.attachHost(this, findViewById(R.id.full_screen_chart_root));
        m_logic.getChart().getChartView().mode(getIntent().getBooleanExtra(PRICE_SELECT, false) ? ChartView.ChartMode.priceSelect : ChartView.ChartMode.chartTrader);
        // The listener is bound here and again on each resume, since pause clears it.
        m_provider.bindListener(this);
        m_logic.setParams(record);
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        m_provider.bindListener(this);
        // Subscribing follows the binding, so the first data already reaches this screen;
        // restoreState then reapplies what pause saved.
        m_provider.subscribe();
        m_logic.restoreState();
    }

    @Override
    protected void onPause() {
        // Reverses resume: state is saved while the chart still holds it, then data stops before
        // the listener is released.
        m_logic.saveState();
        m_provider.unsubscribe();
        m_provider.clearListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroyGuarded() {
        m_logic.destroy();
        super.onDestroyGuarded();
    }

    @Override
    public ChartScreenSubscription getSubscription() {
        // Resolved once and cached: a located subscription is reused, otherwise a new one bound to
        // this screen is made.
        if (m_subscription == null) {
            ChartScreenSubscription located = locateSubscription();
            m_subscription = located != null ? located : new ChartScreenSubscription(this);
        }
        return m_subscription;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The chart logic builds its own dialogs; any id it returns null for falls back to the
        // base activity.
        Dialog dialog = m_logic.createDialog(id, args);
        return dialog != null ? dialog : super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        FullScreenChartActLogic.prepareDialog(id, dialog);
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    // --- FullScreenChartHost ---

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean darkTheme() {
        return ViewUtils.isDarkTheme();
    }

    @Override
    public void baseNotifyOnData() {
        AppLog.debug("FullScreenChartActivity: chart data shown");
    }

    @Override
    public ChartSubscriptionProvider getISubscription() {
        return m_provider;
    }

    /**
     * The order ticket of the order (a new one of the side when there is no order) at the price
     * picked on the chart.
     */
    @Override
    public void openOrderEditActivity(Double price, Order order, OrderSide newOrderSide) {
        // With no ticket class, or one that is the main screen, nothing opens and the request is
        // only logged.
        Class<? extends Activity> ticket = AppHolder.instance().orderEditActivity();
        if (ticket == null || ticket == AppHolder.instance().mainActivity()) {
            AppLog.warn("FullScreenChartActivity: no order ticket for " + order + " at " + price);
            return;
        }
        Intent intent = new Intent(this, ticket).putExtra(ActivityExtras.EXTRA_KEY, ActivityExtras.fromIntent(getIntent()));
        // The side comes from the order, else from newOrderSide unless that is null or NONE, else
        // it stays null; so no order with a NONE side sends a null side.
        Character side = order != null ? order.getSideCode() : newOrderSide != null && newOrderSide != OrderSide.NONE ? Character.valueOf(newOrderSide.getCode()) : null;
        intent.putExtra("atws.act.contractdetails.orderSide", side);
        // An order with an id sends the id and the picked price as dominant_price; a new order, or
        // one without an id, sends the price as initial_dominant_price instead.
        if (order != null && order.getOrderId() != null) {
            intent.putExtra("atws.act.order.orderId", order.getOrderId());
            intent.putExtra("atws.act.order.dominant_price", price);
        } else {
            intent.putExtra("atws.act.order.initial_dominant_price", price);
        }
        startActivity(intent);
    }

    // --- ChartSubscription.ChartSizeHost, RecordUpdateListener ---

    @Override
    public void updateChartSize() {
        // Reapplying the current parameters makes the chart lay itself out again for its new size.
        m_logic.setParams(m_logic.getParams());
    }

    @Override
    public ChartEventListener getChartPaintCallback() {
        return m_logic.getChart();
    }

    @Override
    public void updateFromRecord(OrderRecord record) {
        m_logic.setParams(record);
    }

    /**
     * The full-screen chart's subscription: its chart (a chart trader's chart on the whole screen), with the
     * contract's working orders as its lines while the screen's data is subscribed.
     */
    public static class ChartScreenSubscription extends DelegatingActivityController<Activity, ActivityModel, OrderRecord> {
        /**
         * Made at most once by showOrders; startSubscription and stopSubscription act on it only
         * once it exists.
         */
        private LiveOrdersSubscription m_ordersFeed;

        public ChartScreenSubscription(Activity activity) {
            super(activity);
        }

        /** The chart shows the record's contract's working orders (once, for the screen's record). */
        void showOrders(OrderRecord record) {
            // Later calls, even with another record, keep the first feed.
            if (m_ordersFeed == null) {
                m_ordersFeed = new LiveOrdersSubscription(record.getActivityModel(), Arrays.asList(ColumnIds.ORDER_SIDE, ColumnIds.ORDER_SIZE,
                        ColumnIds.ORDER_PRICE, ColumnIds.ORDER_AUX_PRICE, ColumnIds.ORDER_STATUS, ColumnIds.ORDER_TYPE), null) {
                    @Override
                    public void onError(String error) {
                        AppLog.warning("FullScreenChartActivity: the contract's orders failed: " + error);
                    }
                };
                ((ChartSubscription<?>) getHandler()).setLiveOrdersModel(m_ordersFeed.getModel());
            }
        }

        @Override
        protected void startSubscription() {
            if (m_ordersFeed != null) {
                m_ordersFeed.start();
            }
        }

        @Override
        protected void stopSubscription() {
            if (m_ordersFeed != null) {
                m_ordersFeed.stop();
            }
        }

        @Override
        protected ActivityLifecycleHandler<Activity, ActivityModel, OrderRecord> createHandler() {
            // Always chart-trader mode; the screen's price-select mode is set on the chart view in
            // onCreateGuarded.
            return new ChartSubscription<Activity>(this, true, ChartView.ChartMode.chartTrader);
        }
    }
}
