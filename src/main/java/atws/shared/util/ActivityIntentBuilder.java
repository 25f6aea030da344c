/*
 * Builds the launch Intent or extras Bundle for the orders/trades screen. A caller names the
 * destination tab in the constructor, chains the setters, then calls createIntent, or fillBundle
 * to merge into an existing Bundle. fillBundle writes only the values that were actually set, so
 * the receiving activity can tell an absent extra from a default one.
 */
package atws.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.shared.activity.extras.ActivityExtras;
import atws.shared.app.AppHolder;
import atws.shared.trades.TradesContext;

import utils.AppLog;

/**
 * 
 * @brief Activity Intent builder to OrdersTradesActivity
 * 
 * Incapsulates information "to what tab" user wants to get
 * on activity start and other parameters
 * 
 */
public class ActivityIntentBuilder {
    /**
     * Resolved from AppHolder when the builder is constructed, so AppHolder must already be
     * initialised by then.
     */
    private final Class activityClass = AppHolder.instance().ordersTradesActivity();
    private boolean resetFilter;

    /**
     * Must be non-null unless skipTab is set, because fillBundle calls getTabIndex on it.
     */
    private TradesContext tab;
    private boolean fromNavMenu;
    private String conidExchange;
    private ActivityExtras contractDetails;
    private String symbol;
    private String secType;
    /**
     * Defaults to 0 and is written only when AppLog.isNullValue rejects it.
     */
    private long orderId;
    /**
     * When true, fillBundle leaves the tab key out, so the receiver keeps whatever tab it would
     * otherwise pick.
     */
    private boolean skipTab;

    public ActivityIntentBuilder(TradesContext tab) {
        this.tab = tab;
    }

    public ActivityIntentBuilder setResetFilter(boolean resetFilter) {
        this.resetFilter = resetFilter;
        return this;
    }

    public ActivityIntentBuilder setFromNavMenu(boolean fromNavMenu) {
        this.fromNavMenu = fromNavMenu;
        return this;
    }

    public ActivityIntentBuilder setConidExchange(String conidEx) {
        this.conidExchange = conidEx;
        return this;
    }

    public ActivityIntentBuilder setContractDetails(ActivityExtras contractDetails) {
        this.contractDetails = contractDetails;
        return this;
    }

    public ActivityIntentBuilder setSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public ActivityIntentBuilder setSecType(String secType) {
        this.secType = secType;
        return this;
    }

    public ActivityIntentBuilder setOrderId(long orderId) {
        this.orderId = orderId;
        return this;
    }

    public ActivityIntentBuilder setSkipTab(boolean skipTab) {
        this.skipTab = skipTab;
        return this;
    }

    /**
     * Fill Bundle with extra parameters
     */
    public Bundle fillBundle(Bundle bundle/*nullable*/) {
        // Writes into the caller's Bundle when one is given, so its existing keys are kept unless
        // a key here overwrites them.
        Bundle extras = bundle;
        if (extras == null) {
            extras = new Bundle();
        }
        if (!skipTab) {
            extras.putInt("atws.activity.orderstrades.destination.tab", tab.getTabIndex());
        }
        // Booleans go in only when true, so a false setting leaves no key at all.
        if (resetFilter) {
            extras.putBoolean("atws.activity.search.resetFilter", resetFilter);
        }
        if (fromNavMenu) {
            extras.putBoolean("from_nav_menu", fromNavMenu);
        }
        // Null or empty strings are skipped rather than stored as empty extras.
        if (AppLog.isNotEmpty(conidExchange)) {
            extras.putString("atws.activity.conidExchange", conidExchange);
        }
        if (contractDetails != null) {
            extras.putParcelable("atws.contractdetails.data", contractDetails);
        }
        if (AppLog.isNotEmpty(symbol)) {
            extras.putString("atws.activity.symbol", symbol);
        }
        if (AppLog.isNotEmpty(secType)) {
            extras.putString("atws.activity.secType", secType);
        }
        if (!AppLog.isNullValue(orderId)) {
            extras.putLong("atws.act.order.orderId", orderId);
        }
        return extras;
    }

    public Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, activityClass);
        // Passing null makes fillBundle start from a fresh Bundle holding only this builder's
        // values.
        intent.putExtras(fillBundle(null));
        return intent;
    }

}
