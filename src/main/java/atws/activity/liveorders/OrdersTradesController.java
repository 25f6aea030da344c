/*
 * Owns one LiveOrdersSubscription built from a fixed column list plus optional columns chosen by
 * persistent settings, and starts or stops it through subscribe and unsubscribe. It keeps the
 * current SearchFilter and tells the subscription only when a different filter is set. Attaching
 * an activity binds the subscription before the base class handles the attachment. Cancel
 * callbacks pass their messages and errors to a shared ErrorHandler; one variant asks for a
 * refresh when a successful cancel returns no message.
 */
package atws.activity.liveorders;

import android.app.Activity;

import utils.AppLog;

import columns.ColumnIds;

import app.orders.CancelOrderProcessor;
import app.orders.OrderError;

import atws.activity.base.ActivityListener;
import atws.activity.trades.FilterHost;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.liveorders.LiveOrdersSubscription;
import atws.shared.persistent.PersistentSettings;

import data.filters.base.ContractFilterDefaults;
import data.filters.base.SearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.ActivityModel;

/**
 * An instance of this class holds a single live orders feed subscription.
 */
class OrdersTradesController extends ActivityBase<Activity> implements FilterHost<SearchFilter> {

    /**
     * Shared by subscription errors and both cancel callbacks, so all such messages go to one
     * handler.
     */
    private final ErrorHandler messageHandler = new ErrorHandler();
    private final CancelOrderProcessor cancelCallback = new CancelOrderCallback();
    /**
     * Variant that requests a refresh when a successful cancel comes back without a message.
     */
    private final CancelOrderProcessor cancelRefreshCallback = new CancelOrderCallback(true);
    private final ActivityUpdateHandler refreshHandler = new ActivityUpdateHandler();

    /**
     * Base columns in display order; buildColumnIds copies this list and appends to the copy.
     */
    private static final List<Integer> columnIds = Arrays.asList(
			                ColumnIds.ORDER_ID,
			                ColumnIds.STATUS,
			                ColumnIds.TYPE,
			                ColumnIds.SIDE,
			                ColumnIds.QUANTITY,
			                ColumnIds.LIMIT_PRICE,
			                ColumnIds.AUX_PRICE,
                            ColumnIds.TRADER,
			                ColumnIds.FILLED_QUANTITY,
			                ColumnIds.TIME_IN_FORCE,
                            ColumnIds.ORDER_REF);

    private LiveOrdersSubscription liveOrdersSubscription;
    /**
     * Null until the first setFilter with a different value.
     */
    private SearchFilter filter;

    /**
     * Creates new instance of {@link OrdersTradesController} by specified keys.
     */
    OrdersTradesController(ActivityModel model, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        // The subscription exists before the controller is registered, so a registered controller
        // always has one.
        createSubscription(model);
        SubscriptionKeys.register(this);
    }

    @Override
    protected void onActivityAttached(Activity activity) {
        // Expects an OrdersTradesActivity; the cast fails for any other activity type.
        attachActivity((OrdersTradesActivity) activity);
    }

    CancelOrderProcessor getCancelCallback() {
        return cancelCallback;
    }

    CancelOrderProcessor getCancelRefreshCallback() {
        return cancelRefreshCallback;
    }

    public LiveOrdersSubscription getSubscription() {
        return liveOrdersSubscription;
    }

    /**
     * @return current filter
     */
    public SearchFilter getFilter() {
        return filter;
    }

    static List<Integer> buildColumnIds() {
        // Arrays.asList gives a fixed-size list, so appending needs this copy. Example: with both
        // settings on, the result has 13 ids, TAX_ELIGIBLE before EXTENDED_INFO.
        List<Integer> ids = new ArrayList<>(columnIds);

        if (PersistentSettings.instance.isShowAdvancedColumns()) {
            ids.add(ColumnIds.TAX_ELIGIBLE);
        }

        if (PersistentSettings.instance.isShowExtendedColumns()) {
            ids.add(ColumnIds.EXTENDED_INFO);
        }
        return ids;
    }

    @Override
    protected void bindFragment(ActivityListener fragment) {
        ((OrdersFragment)fragment).bindTable();
    }

    @Override
    protected void unbindFragment(ActivityListener fragment) {
        ((OrdersFragment)fragment).unbindTable();
    }

    @Override
    protected void subscribe() {
        liveOrdersSubscription.start();
        AppLog.log("LiveOrders subscribed", true);
    }

    @Override
    protected void unsubscribe() {
        liveOrdersSubscription.stop();
        AppLog.log("LiveOrders unsubscribed", true);
    }

    protected void attachActivity(OrdersTradesActivity ordersTradesActivity) {
        // The subscription is bound to the activity before the base class processes the
        // attachment.
        liveOrdersSubscription.bindActivity();
        super.onActivityAttached(ordersTradesActivity);
    }

    /**
     * Implements FilterHost interface. Applies the specified filter.
     */
    @Override
    public boolean setFilter(SearchFilter filter, Object owner, boolean silent) {
        // Setting an equal filter again returns false and does not notify the subscription.
        if (!AppLog.areEqual(this.filter, filter)) {
            this.filter = filter;
            liveOrdersSubscription.onFilterChanged();
            return true;
        }
        return false;
    }

    public void resubscribe(ActivityModel model) {
        // Stops the feed, swaps the model, then starts it again so the new model takes effect.
        unsubscribe();
        liveOrdersSubscription.updateModel(model);
        subscribe();
    }

    /**
     * Creates {@link #liveOrdersSubscription} instance.
     */
    private void createSubscription(ActivityModel model) {
        liveOrdersSubscription = new LiveOrdersSubscription(model, buildColumnIds(), ContractFilterDefaults.DEFAULT) {
            @Override
            public void onError(String error) {
                messageHandler.handle(error);
            }

            @Override
            protected long getSubscriptionFlags() {
                // Adds fixed flag bits to whatever the base subscription requests.
                return super.getSubscriptionFlags() | 0x3908L;
            }

            @Override
            protected String getSubscriptionPrefix() {
                return "c\u001eo";
            }
        };
    }

    /**
     * Class that handle successful and failed cancel order requests
     */
    private final class CancelOrderCallback implements CancelOrderProcessor {

        /**
         * Chooses whether an empty success message triggers a refresh.
         */
        private final boolean refreshOnEmpty;

        CancelOrderCallback() {
            this(false);
        }

        CancelOrderCallback(boolean refreshOnEmpty) {
            this.refreshOnEmpty = refreshOnEmpty;
        }

        @Override
        public void onSuccess(OrderError orderError) {
            String message = orderError.getMessage();
            if (AppLog.isDebug()) {
                AppLog.debug("requestCancelOrder OK: " + message + ", failureList=" + orderError.getFailureList());
            }
            // A non-empty message is shown; an empty one requests a refresh only in the refresh
            // variant, otherwise nothing happens.
            if (AppLog.isNotEmpty(message)) {
                messageHandler.handle(message);
            } else if (refreshOnEmpty) {
                refreshHandler.requestRefresh();
            }
        }

        @Override
        public void onFailure(String error) {
            // A failure is both logged and passed to the shared handler.
            AppLog.error("Order cancel failed: " + error);
            messageHandler.handle(error);
        }
    }
}
