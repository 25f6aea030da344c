/*
 * Drives a chart for a single order. When the order's contract supports chart trading, it also
 * runs a live orders subscription whose model is drawn on that chart. The chart is this
 * controller's handler, built by createHandler(key) from a ChartRequestArgs key whose conid can
 * pull a saved bundle from a cached chart. Data start subscribes live orders for the current
 * account before the chart starts, and data stop stops them after it. Attaching an activity or
 * adding a listener rebinds the subscription, and an account change restarts it.
 */
package atws.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import account.Account;

import columns.ColumnIds;

import app.control.Control;
import app.control.OrderRecord;

import utils.AppLog;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.ContractDetailsChartCache;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.activity.liveorders.LiveOrdersSubscription;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.ActivityModel;

/**
 * Chart subscription with live orders model attached.
 */
public class LiveOrdersChartPage<PA extends BaseActivity> extends DelegatingActivityController<PA, ActivityModel, OrderRecord> {
    /**
     * Copied into a new ArrayList for each subscription rather than passing this fixed-size list
     * itself.
     */
    private static final List<Integer> CHART_FIELDS = Arrays.asList( ColumnIds.ORDER_SIDE, ColumnIds.ORDER_SIZE, ColumnIds.ORDER_PRICE,
                                                                     ColumnIds.ORDER_AUX_PRICE, ColumnIds.ORDER_STATUS, ColumnIds.ORDER_TYPE );
    /**
     * Null when the contract is not supported; every method that uses it checks for null first.
     */
    private final LiveOrdersSubscription liveOrders;
    /**
     * Stays null until the first subscribe, which then takes the selected account from Control.
     */
    private Account currentAccount;
    private boolean active;

    @Override
    protected void onAttachActivity( Activity activity ) {
        // Unchecked cast, so the attached activity must really be a PA.
        attachActivity( (PA) activity );
    }

    public void setActive( boolean active ) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    LiveOrdersChartPage( OrderRecord order, BaseSubscription.SubscriptionKey key ) {
        super( key );
        // getChart casts whatever handler the base class holds to ChartSubscription, the type
        // createHandler(key) below returns.
        ChartSubscription<PA> chart = getChart();
        chart.setRecord( order.getActivityModel(), order );
        if( ChartTraderModel.isSupportedContract( order ) ) {
            // Adds extra flag bits to the base flags, uses the "ps" prefix and logs errors tagged
            // with this class name.
            liveOrders = new LiveOrdersSubscription( order.getActivityModel(), new ArrayList<Integer>( CHART_FIELDS ), null ) {
                @Override
                protected long getSubscriptionFlags() { return super.getSubscriptionFlags() | 0x1800000L; }

                @Override
                protected String getSubscriptionPrefix() { return "ps"; }

                @Override
                public void onError( String error ) { AppLog.error( "LiveOrdersChartPage: " + error ); }
            };
            // Auto refresh is off, and the model reaches the chart only through
            // setLiveOrdersModel.
            liveOrders.getModel().setAutoRefresh( false );
            chart.setLiveOrdersModel( liveOrders.getModel() );
        } else {
            liveOrders = null;
        }
    }

    protected void attachActivity( PA activity ) {
        // Base attach runs first, then the live orders subscription is bound to the activity.
        super.onAttachActivity( activity );
        updateLiveOrders();
    }

    @Override
    protected void onListenerAdded( ActivityListener listener ) {
        super.onListenerAdded( listener );
        updateLiveOrders();
    }

    private void updateLiveOrders() {
        if( liveOrders != null ) {
            liveOrders.bindActivity();
        }
    }

    @Override
    protected ActivityLifecycleHandler<PA, ActivityModel, OrderRecord> createHandler( BaseSubscription.SubscriptionKey key ) {
        final Bundle chartBundle;
        // Assumes the key is a ChartRequestArgs; any other key throws ClassCastException. A conid
        // of -1 skips the cache lookup.
        final int conId = ((ChartRequestArgs) key).conId;
        ChartSubscription<PA> sub;
        if( conId == -1 || (sub = ContractDetailsChartCache.findChart( conId )) == null ) {
            chartBundle = null;
        } else {
            chartBundle = sub.getChartBundle();
        }

        final ChartSubscription<PA> chart = new ChartSubscription<PA>( this, true, ChartView.ChartMode.priceSelect );
        // Only a cached chart found for the conid contributes a bundle; otherwise the new chart
        // starts from its defaults.
        if( chartBundle != null ) {
            chart.setChartBundle( chartBundle );
        }
        return chart;
    }

    public ChartSubscription<PA> getChart() {
        return (ChartSubscription<PA>) getHandler();
    }

    @Override
    protected void onDataStart() {
        // Live orders are subscribed before the base data start.
        subscribeOrder();
        super.onDataStart();
    }

    @Override
    protected void onDataStop() {
        super.onDataStop();
        unsubscribeLiveOrders();
    }

    private void subscribeOrder() {
        // The isRunning guard stops repeated data starts from subscribing twice.
        if( liveOrders != null && !liveOrders.isRunning() ) {
            if( currentAccount == null ) {
                currentAccount = Control.getInstance().getSelectedAccount();
            }
            liveOrders.subscribe( currentAccount );
        }
    }

    private void unsubscribeLiveOrders() {
        // Stops only a running subscription, so repeated stops or account changes are harmless.
        if( liveOrders != null && liveOrders.isRunning() ) {
            liveOrders.stop();
        }
    }

    public void setCurrentAccount( Account newAccount ) {
        // Equal accounts do nothing. Passing null stops the subscription and then falls back to
        // the selected account inside subscribeOrder.
        if( !AppLog.areEqual( currentAccount, newAccount ) ) {
            unsubscribeLiveOrders();
            currentAccount = newAccount;
            subscribeOrder();
        }
    }

    @Override
    protected ActivityLifecycleHandler<PA, ActivityModel, OrderRecord> createHandler() {
        // Returns null; the keyed overload above supplies the chart handler.
        return null;
    }

    /**
     * Subscription key that reuses another key's name and counter and adds the conid that
     * createHandler reads.
     */
    public static final class ChartRequestArgs extends BaseSubscription.SubscriptionKey {
        private final int conId;

        ChartRequestArgs( BaseSubscription.SubscriptionKey subscriptionKey, int conId ) {
            super( subscriptionKey.name(), subscriptionKey.counter() );
            this.conId = conId;
        }
    }
}
