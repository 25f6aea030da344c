/*
 * Book trader order entry screen. BookTraderParamsPanel reads side, contract and tool from the
 * intent. An OrderEntryController built from those values, or found already registered, holds the
 * order entry subscription. The panel is attached to that controller, and the toolbar, tabs and
 * status bar are tinted by side. transmitImpl hands submission to the panel under the base class
 * transmit lock. The screen also opens the live orders list for the same contract, keeps a
 * changed-by-user flag across recreation and supplies a Confirm check box for the config menu.
 */
package atws.activity.booktrader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderHost;
import atws.shared.activity.booktrader.BookTraderOrderEntrySubscription;
import atws.shared.activity.booktrader.OrderEntryBase;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.resources.ResourceStrings;
import atws.shared.trades.TradesContext;
import atws.shared.util.ActivityIntentBuilder;
import atws.shared.util.ViewUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.control.OrderRecord;

import contract.ContractInfo;

public class BookTraderOrderEntryActivity extends BaseBookTraderActivity<OrderEntryController> implements
        BookTraderOrderEntrySubscription.SnapshotButtonListener, BookTraderHost, ConfigItemsHost {

    /**
     * Bundle key under which m_changedByUser is saved and restored.
     */
    private static final String CHANGED_BY_USER_KEY = "changed_by_user";

    private int m_bgColor;
    private int m_statusBarColor;
    private int m_tabIndicatorColor;

    private OrderEntryController m_subscription;
    private OrderEntryBase m_logic;
    private boolean m_changedByUser = false;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.BOOK_TRADER_ORDER_ENTRY;
    }

    /**
     * Resolves the subscription lazily and caches it; a new controller reads sec type, conid
     * exchange, tool id, side and hasOrder from m_logic, so m_logic must be set first.
     */
    @Override
    protected BaseSubscription<?> getSubscription() {
        if (m_subscription == null) {
            m_subscription = (OrderEntryController) locateSubscription();
            if (null == m_subscription) {
                m_subscription = new OrderEntryController(ContractInfo.fromKey(m_logic.getSecType()),
                        m_logic.getConidExchange(), m_logic.getToolId(), m_logic.getSide(),
                        m_logic.hasOrder(), createSubscriptionKey());
            }
        }
        return m_subscription;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = m_logic.createDialog(id);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.booktrader_order_editor);

        // The panel must be created before side() and getSubscription, both of which read from it.
        m_logic = new BookTraderParamsPanel(this, getIntent());

        boolean isBuy = side() == 'B';
        m_bgColor = ViewUtils.getAttrColor(this, (isBuy) ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = ViewUtils.getAttrColor(this, (isBuy) ? R.attr.buy_blue_60 : R.attr.common_red_60);
        m_tabIndicatorColor = ViewUtils.getAttrColor(this, (isBuy) ? R.attr.buy_blue_100 : R.attr.common_red_100);
        // Called for its effect of filling m_subscription, which attachLogic uses on the next
        // line.
        getSubscription();
        m_logic.attachLogic(m_subscription);

        View tabs = findViewById(R.id.tabs);
        boolean isActionBuy = m_logic.getSide() == 'B';
        // Title is the localized Buy or Sell word followed by the Order word, chosen by the
        // panel's side.
        getTwsToolbar().setTitleText(isActionBuy ?
                (ResourceStrings.getString(R.string.BUY) + " " + ResourceStrings.getString(R.string.ORDER)) :
                (ResourceStrings.getString(R.string.SELL) + " " + ResourceStrings.getString(R.string.ORDER)));
        getTwsToolbar().setBackgroundColor(m_bgColor);
        tabs.setBackgroundColor(m_bgColor);
        ((TabLayout) tabs).setSelectedTabIndicatorColor(m_tabIndicatorColor);
        // Tab text uses the primary text color for both normal and selected states, so only the
        // side-colored indicator marks the selected tab.
        int primaryTextColor = ViewUtils.getAttrColor(getActivity(), R.attr.primary_text);
        ((TabLayout) tabs).setTabTextColors(primaryTextColor, primaryTextColor);
        tintStatusBar(m_statusBarColor, false);

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookTraderOrderEntryActivity.this.onBackPressed();
            }
        });

        View ordersButton = findViewById(R.id.button_orders);
        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookTraderOrderEntryActivity.this.openLiveOrders();
            }
        });
    }

    @Override
    public void transmitImpl(int orderType) {
        m_logic.onOrderSubmit(orderType);
    }

    /**
     * Opens the orders list with the contract details, conid exchange and symbol copied from this
     * activity's own intent, and with the from-nav-menu flag off.
     */
    public void openLiveOrders() {
        Intent intent = new ActivityIntentBuilder(TradesContext.ORDERS)
                .setContractDetails((ActivityExtras) getIntent().getParcelableExtra("atws.contractdetails.data"))
                .setConidExchange(getIntent().getStringExtra("atws.activity.conidExchange"))
                .setSymbol(getIntent().getStringExtra("atws.activity.symbol"))
                .setFromNavMenu(false)
                .createIntent(this);
        startActivity(intent);
    }

    /**
     * m_logic is null if creation never reached the panel, hence the check; the panel is stopped
     * after the base destroy work.
     */
    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        if (null != m_logic) {
            m_logic.onStop();
        }
    }

    @Override
    protected void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        m_changedByUser = savedInstanceState.getBoolean(CHANGED_BY_USER_KEY, false);
    }

    /**
     * OrderEntryController also calls storeSelectedValues, which runs the same refreshView, when
     * the activity pauses; here it runs before the flag and the base state are written.
     */
    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        m_logic.refreshView();
        outState.putBoolean(CHANGED_BY_USER_KEY, m_changedByUser);
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public int statusBarColor() {
        return m_statusBarColor;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    public char side() {
        return m_logic.getSide();
    }

    /**
     * Called by OrderEntryController on pause, before it saves the order parameter rows.
     */
    public void storeSelectedValues() {
        m_logic.refreshView();
    }

    public boolean isChangedByUser() {
        return m_changedByUser;
    }

    @Override
    public void changedByUser(boolean changedByUser) {
        m_changedByUser = changedByUser;
    }

    @Override
    public TextView getTitleView() {
        return (TextView) getTwsToolbar().getTitleView();
    }

    /**
     * On a snapshot button update the panel only hides its chart popup.
     */
    @Override
    public void updateSnapshotButton() {
        m_logic.hideChartPopup();
    }

    @Override
    public void updateFromRecord(OrderRecord orderRecord) {
        m_logic.updateOrder(orderRecord);
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_book_trader_order_entry;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Builds the config menu: a Confirm check box whose initial state is the panel's isMirrored
     * and whose action toggles it, followed by the common items from ConfigItemsHelper.
     */
    @Override
    public List<ConfigItem<?>> configItemsList() {
        List<ConfigItem<?>> configItems = new ArrayList<>();
        configItems.add(new ConfigItem<>(ResourceStrings.getString(R.string.CONFIRM), ConfigItem.Kind.CHECK_BOX, new Runnable() {
            @Override
            public void run() {
                m_logic.toggleMirrored();
            }
        }, Boolean.valueOf(m_logic.isMirrored()), "Confirm"));

        ConfigItemsHelper.addCommonItems(this, configItems);

        return configItems;
    }

    /**
     * Returns null; this screen supplies no content view through this hook.
     */
    @Override
    public View contentView() {
        return null;
    }
}
