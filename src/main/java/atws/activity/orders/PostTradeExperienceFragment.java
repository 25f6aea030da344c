/*
 * Shows the outcome of a submitted order and the follow-up actions on it. The host
 * PostTradeExperienceActivity owns the subscription this fragment reads. Until valid order data
 * arrives, a progress bar stands in for the status views. Order updates, record updates and
 * request failures each pass through AccountInfo.post before localUpdateMainOrderFromOrderData or
 * applyFailStateIfNeeded redraws the screen. That redraw fills the status texts, spreads order
 * fields over left, right and bottom columns, and sets the state of each action button. A
 * SubscribeState value and the details-panel flag are saved across recreation, and opening the
 * details panel builds a chart that closing it destroys.
 */
package atws.activity.orders;

import app.orders.CancelOrderProcessor;
import app.orders.ContractOrder;
import app.orders.OrderOriginFormatter;
import app.orders.TifOrder;
import app.orders.OrderStatus;
import orders.OrderType;
import app.orders.OrderTypeHolder;
import app.orders.OrderView;

import account.Account;
import account.AccountManager;
import account.OrderAllocation;

import alerts.AlertCategory;
import alerts.AlertEligibility;
import alert.AlertSpec;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import utils.AppLog;
import utils.CryptoUtils;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.booktrader.BookTraderActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.activity.webdrv.WebAppProcessor;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.activity.webdrv.restapiwebapp.posttrade.PostTradeWebAppFragment;
import atws.app.R;
import atws.shared.app.AccountInfo;
import atws.shared.activity.alerts.AlertItem;
import atws.shared.activity.alerts.AlertRequest;
import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.activity.alerts.OrderDateFormats;
import atws.shared.activity.base.ActivityStates;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.order.AttachedOrderBuilder;
import atws.shared.activity.order.OrderDataParcelFactory;
import atws.shared.activity.order.OrderEntryDataHolder;
import atws.shared.activity.order.NumberFormatUtils;
import atws.shared.activity.order.OrderViewCallbacks;
import atws.shared.app.ActivityDialog;
import atws.shared.chart.ChartController;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.ChartEventListener;
import atws.shared.app.AppHolder;
import atws.shared.trades.TradesContext;
import atws.shared.persistent.PersistentSettings;
import atws.shared.model.RecordUpdateListener;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ActivityIntentBuilder;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ContractFilters;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import model.ActivityModel;
import contract.ContractInfo;

import app.control.AllowedFeatures;
import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OffsetValue;
import app.control.OrderRecord;
import control.OrderSide;
import app.control.PriceFormatter;
import contract.SymbolFormatter;

/**
 * Displays the status of a submitted order. Options such as:
 * - 'go back to order page'
 * - access to order wheel and biz tools
 * - view performance (calendar)
 * are displayed. If allowed, the larger chart is also displayed in a collapsible
 * portion of the screen.
 */
public class PostTradeExperienceFragment extends BaseFragment<PostTradeExperienceSubscription> implements ManualCancelController.ManualCancelCallbacks,
        ChartSubscription.ChartPaintCallbackProvider, OrderViewCallbacks, RecordUpdateListener {

    /**
     * Bundle key under which onSaveInstanceGuarded stores whether the details panel is visible;
     * onCreateViewGuarded reads it back, defaulting to false.
     */
    private static final String SHOW_MORE_DETAILS = "SHOW_MORE_DETAILS";
    /**
     * Bundle key for the serialized SubscribeState, so a restored fragment keeps showing loading,
     * content or the failure view instead of restarting at SUBSCRIBED.
     */
    private static final String ORDER_SUBSCRIBE_STATE = "ORDER_SUBSCRIBE_STATE";

    /**
     * Non-null only between startChart and destroyChartAdapter, which happens while the details
     * panel is open and the underlying is a plain contract. startChart uses it as an "already
     * built" guard, and getChartPaintCallback hands it to the chart subscription.
     */
    private ChartController m_chartAdapter;
    private ViewGroup m_chartHolder;
    /**
     * The right and left columns hold order fields side by side; a field whose text does not fit
     * its column is moved into the bottom column, which spans the layout.
     */
    private ViewGroup m_ordFieldsContainerRight;
    private ViewGroup m_ordFieldsContainerLeft;
    private ViewGroup m_ordFieldsContainerBottom;
    private ImageView m_statusImage;
    private TextView m_sizeAndFills;
    private TextView m_orderDescription;
    private TextView m_orderStatusDesc;

    private ViewGroup m_calendarWebAppLayout;

    private Button m_moreDetailsButton;
    private View m_moreDetailsPanel;
    /**
     * Wanted state of the details panel. It is restored from saved state, flipped by
     * switchMoreDetails and setArguments, and reapplied to the panel on every order-data refresh.
     */
    private boolean m_showMoreDetails;

    private Button m_viewTradesButton;

    private PerformanceDetailsWebViewWrapper m_calendarWebviewWrapper;

    /**
     * Read from the arguments in onResumeGuarded, with Long.MAX_VALUE when absent. It is returned
     * to the cancel controller through orderId() and put into the exit-strategy intent.
     */
    private long m_orderId;
    /**
     * Last exit-strategy visibility message written to the log; updateExitStrategyOrderAction
     * compares against it so the message is logged only when it changes, not on every order
     * update.
     */
    private String m_lastHideReason;

    private View m_tryAlsoContainer;

    private OrderActionButtons m_orderActionsVM;

    /**
     * Loading state of the order request: SUBSCRIBED while waiting for data, SUCCEEDED once valid
     * data was drawn, FAILED after orderRequestFailed.
     */
    private enum SubscribeState {
        SUBSCRIBED,
        SUCCEEDED,
        FAILED
    }

    /**
     * Starts as SUBSCRIBED so the first showLoading call shows the progress bar; setArguments and
     * invalid order data also return it to this value.
     */
    private SubscribeState m_subscribeState = SubscribeState.SUBSCRIBED;

    private View m_bookTraderBtn;
    private View m_optionBtn;
    private View m_orderWheelBtn;
    private View m_progressBar;

    private View m_orderStatusPanel;
    private TextView m_upcomingFor;

    private View m_postTradeWebAppContainer;
    private PostTradeWebAppFragment m_postTradeWebAppFragment;
    private HorizontalScrollView m_buttonsScroll;

    private Button m_doNotShowAgainButton;

    /**
     * Package-level accessor; the wrapper is built only when the post-trade web app is disabled,
     * so this returns null otherwise.
     */
    PerformanceDetailsWebViewWrapper calendarWebViewWrapper() {
        return m_calendarWebviewWrapper;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        getSubscription();
        final BaseActivity activity = activity();
        // After recreation the manual cancel time dialog can still be held by the fragment manager
        // under its tag; a fresh ManualCancelController is wired to it so the dialog's callbacks
        // reach this fragment again.
        if (activity != null) {
            final Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("manualCancelTimeTag");
            if (frag != null) {
                final ManualCancelController manualCancelController = new ManualCancelController(this);
                final ManualCancelTimeDialog tws = (ManualCancelTimeDialog) frag;
                manualCancelController.wireDialog(tws);
            }
        }
    }

    @Override
    public PostTradeExperienceSubscription getSubscription() {
        // The subscription lives in the host activity, so the host must be a
        // PostTradeExperienceActivity or the cast fails; before attach or after detach this
        // returns null, which is why nearly every caller checks for null.
        final FragmentActivity activity = getActivity();
        return activity != null ? ((PostTradeExperienceActivity) activity).getSubscription() : null;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // view itself.
        final ViewGroup r = (ViewGroup) inflater.inflate(R.layout.post_trade_experience, container, false);

        m_chartHolder = (ViewGroup) r.findViewById(R.id.chart_holder);

        ((TwsToolbar) r.findViewById(R.id.twsToolbar0)).getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon closes the whole host activity rather than popping
                // a fragment.
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        m_progressBar = r.findViewById(R.id.orders_status_progress);
        m_orderStatusPanel = r.findViewById(R.id.order_status_panel);
        m_orderStatusDesc = (TextView) r.findViewById(R.id.order_status_description);
        m_orderDescription = (TextView) r.findViewById(R.id.order_description);
        m_sizeAndFills = (TextView) r.findViewById(R.id.order_fill_quantity);
        m_statusImage = (ImageView) r.findViewById(R.id.ord_status_image);
        m_upcomingFor = (TextView) r.findViewById(R.id.upcomingFor);
        m_ordFieldsContainerLeft = (ViewGroup) r.findViewById(R.id.order_fields_column_1);
        // Each column is emptied at creation because order fields are added in code by
        // addOrderDataField as data arrives.
        m_ordFieldsContainerLeft.removeAllViews();
        m_ordFieldsContainerRight = (ViewGroup) r.findViewById(R.id.order_fields_column_2);
        m_ordFieldsContainerRight.removeAllViews();
        m_ordFieldsContainerBottom = (ViewGroup) r.findViewById(R.id.order_fields_column_3);
        m_ordFieldsContainerBottom.removeAllViews();

        m_optionBtn = r.findViewById(R.id.options_button);
        m_optionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A copy of the fragment's arguments is forwarded so the combo screen opens on the
                // same contract, with the transparent flag set on the new activity.
                final Bundle arguments = new Bundle(getArguments());
                final Intent intent = new Intent(getContext(), WebAppComboActivity.class);
                intent.putExtras(arguments);
                intent.putExtra("atws.activity.transparent", true);
                getActivity().startActivity(intent);
            }
        });

        m_orderWheelBtn = r.findViewById(R.id.btn_wheel);
        m_orderWheelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Bundle arguments = new Bundle(getArguments());
                // The same argument copy is used, plus a misc extra asking the order wheel screen
                // for landscape.
                arguments.putString("atws.contractdetails.misc", "force_landscape");
                final Intent intent = new Intent(getContext(), SwiftOrderActivity.class);
                intent.putExtras(arguments);
                intent.putExtra("atws.activity.transparent", true);
                getActivity().startActivity(intent);
            }
        });

        m_bookTraderBtn = r.findViewById(R.id.btn_book_trader);
        m_bookTraderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Bundle arguments = new Bundle(getArguments());
                final Intent intent = new Intent(getContext(), BookTraderActivity.class);
                intent.putExtras(arguments);
                intent.putExtra("atws.activity.transparent", true);
                getActivity().startActivity(intent);
            }
        });
        m_tryAlsoContainer = r.findViewById(R.id.try_also_container);

        final ViewStub stub = (ViewStub) r.findViewById(R.id.orderActionsStub);
        Point realSize = new Point();
        // Screen width in pixels drives the action buttons' width: the value passed below is width
        // / 2.5 truncated to int, e.g. 1080 px gives 432.
        getActivity().getWindowManager().getDefaultDisplay().getSize(realSize);

        final PostTradeExperienceFragment that = this;
        m_orderActionsVM = new OrderActionButtons(stub, (int) (realSize.x / 2.5));
        m_orderActionsVM.setClickListener(OrderActionButtons.ActionButton.MODIFY_ORDER, view -> {
            // This screen is finished first, then OrderEditActivity starts with a copy of the
            // arguments; the order side is added only when getOrderSide finds valid order data.
            getActivity().finish();

            final Bundle newArguments = new Bundle(that.getArguments());
            OrderSide orderSide = getOrderSide();
            if (orderSide != null) {
                newArguments.putChar("atws.act.contractdetails.orderSide", orderSide.getCode());
            }

            final Intent intent = new Intent(getContext(), OrderEditActivity.class);
            intent.putExtras(newArguments);
            // Exit strategy prices present in the arguments are removed so the edit screen does
            // not receive them along with the order.
            intent.removeExtra("atws.activity.exit.strategy.profit.taker.price");
            intent.removeExtra("atws.activity.exit.strategy.stop.loss.price");
            getActivity().startActivity(intent);
        });

        // Dialog id 12 is the yes/no cancel confirmation built in onCreateDialog, whose positive
        // branch calls cancelOrder.
        m_orderActionsVM.setClickListener(OrderActionButtons.ActionButton.CANCEL_ORDER, view -> that.activity().showDialog(12));

        m_orderActionsVM.setClickListener(OrderActionButtons.ActionButton.EXIT_STRATEGY, view -> that.showExitStrategyTool());

        m_orderActionsVM.setClickListener(OrderActionButtons.ActionButton.CREATE_ALERT, view -> that.createAndOpenAlert());

        // false keeps the original side in the copied order; the opposite-side button below passes
        // true.
        m_orderActionsVM.setClickListener(OrderActionButtons.ActionButton.DUPLICATE_ORDER, view -> that.placeOrderCopy(false));

        m_orderActionsVM.setClickListener(OrderActionButtons.ActionButton.OPPOSITE_ORDER, view -> that.placeOrderCopy(true));

        m_calendarWebAppLayout = (ViewGroup) r.findViewById(R.id.calendar_webapp_layout);
        // The calendar web view is built only when the post-trade web app is off; when it is on,
        // initPostTradeWebappFragment shows the web app fragment instead.
        if (!Control.getInstance().getReadOnlyState().isPostTradeWebappEnabled()) {
            m_calendarWebviewWrapper = new PerformanceDetailsWebViewWrapper(m_calendarWebAppLayout, getActivity(), WebAppProcessor.WebappType.IServerWebapp);
        }

        m_moreDetailsButton = (Button) r.findViewById(R.id.more_details_button);
        m_moreDetailsButton.setOnClickListener(view -> that.switchMoreDetails());

        m_moreDetailsPanel = r.findViewById(R.id.more_details_panel);
        // The panel always starts GONE; if the restored flag says it was open, the comparison
        // below is true and switchMoreDetails fades it in, which also starts the chart.
        m_moreDetailsPanel.setVisibility(View.GONE);

        m_showMoreDetails = (savedInstanceState != null && savedInstanceState.getBoolean(SHOW_MORE_DETAILS, false));
        if (savedInstanceState != null && savedInstanceState.containsKey(ORDER_SUBSCRIBE_STATE)) {
            m_subscribeState = (SubscribeState) savedInstanceState.getSerializable(ORDER_SUBSCRIBE_STATE);
        }

        if (m_showMoreDetails != (m_moreDetailsPanel.getVisibility() == View.VISIBLE)) {
            switchMoreDetails();
        }
        // Sets the button caption to match the panel's visibility at this moment;
        // switchMoreDetails updates it again when its animation ends.
        syncMoreDetailsText();

        m_viewTradesButton = (Button) r.findViewById(R.id.view_trades_button);
        m_viewTradesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = PostTradeExperienceFragment.this.getArguments();
                final ActivityIntentBuilder actIntentBuilder = new ActivityIntentBuilder(TradesContext.TRADES);
                actIntentBuilder.setConidExchange(arguments.getString("atws.activity.conidExchange", null));
                actIntentBuilder.setSymbol(arguments.getString("atws.activity.symbol.extended", arguments.getString("atws.activity.symbol", null)));
                actIntentBuilder.setSecType(arguments.getString("atws.activity.underlying.secType", null));
                actIntentBuilder.setOrderId(arguments.getLong("atws.act.order.orderId", Long.MAX_VALUE));

                Intent newIntent = actIntentBuilder.createIntent(PostTradeExperienceFragment.this.getContext());
                newIntent.putExtra("atws.activity.transparent", true);
                PostTradeExperienceFragment.this.getActivity().startActivity(newIntent);
            }
        });
        m_viewTradesButton.setText(ViewUtils.formatText(ResourceStrings.getString(R.string.VIEW_TRADES)));
        // Hidden until localUpdateMainOrderFromOrderData sees the status "Filled".
        m_viewTradesButton.setVisibility(View.GONE);

        m_postTradeWebAppContainer = r.findViewById(R.id.post_trade_exp_webapp_frag_container);

        m_buttonsScroll = (HorizontalScrollView) r.findViewById(R.id.order_actions_scroll);

        m_doNotShowAgainButton = (Button) r.findViewById(R.id.do_not_show_again_button);
        // Dialog id 178 asks whether to stop showing this screen; see onCreateDialog.
        m_doNotShowAgainButton.setOnClickListener(view -> that.activity().showDialog(178));

        // Calendar visibility, the web app child fragment and the loading view are set up only
        // after all views are bound, since each reads fields assigned above.
        applyCalendarVisibility();
        initPostTradeWebappFragment();
        showLoading();
        return r;
    }

    /**
     * Returns null when there is no subscription, no order data or the data is not valid;
     * otherwise the side is parsed from the order's indicator string.
     */
    private OrderSide getOrderSide() {
        PostTradeExperienceSubscription subscription = getSubscription();
        OrderView orderData = null;
        if (subscription != null) {
            orderData = subscription.getOrderData();
        }
        return (orderData != null && orderData.isValid()) ? OrderSide.fromCode(AppLog.asString(orderData.getIndicator())) : null;
    }

    private void initPostTradeWebappFragment() {
        // Does nothing without the container or when the post-trade web app is disabled.
        if (m_postTradeWebAppContainer == null || (!Control.getInstance().getReadOnlyState().isPostTradeWebappEnabled())) {
            return;
        }

        // The web app is filtered to the order's conid when the subscription has a conid exchange
        // with a set conid; in every other case the filter is null.
        final Integer conidToFilter;
        final PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            final ActivityModel conidEx = subscription.getConidExchange();
            if (conidEx != null && !AppLog.isUnsetInt(conidEx.getConid())) {
                conidToFilter = conidEx.getConid();
            } else {
                conidToFilter = null;
            }
        } else {
            conidToFilter = null;
        }

        final WebAppUrlData urlData = new WebAppUrlData();
        urlData.setConid(conidToFilter);

        final Bundle arguments = new Bundle();
        arguments.putParcelable("atws.activity.webapp.url.data", urlData);

        ViewUtils.setVisible(m_postTradeWebAppContainer, true);

        FragmentManager fragmentManager = getChildFragmentManager();
        // After recreation the child FragmentManager restores the earlier web app fragment, so it
        // is reused instead of adding a second one on top; the freshly built arguments are then
        // not applied to it.
        final Fragment existing = fragmentManager.findFragmentById(R.id.post_trade_exp_webapp_frag_container);
        if (existing instanceof PostTradeWebAppFragment) {
            m_postTradeWebAppFragment = (PostTradeWebAppFragment) existing;
            return;
        }
        m_postTradeWebAppFragment = new PostTradeWebAppFragment();
        m_postTradeWebAppFragment.setArguments(arguments);

        fragmentManager.beginTransaction().add(R.id.post_trade_exp_webapp_frag_container, m_postTradeWebAppFragment).commit();
    }

    /**
     * Starts a manual cancel for the account taken from getOrderText, cast to Account; without
     * valid order data it only logs an error.
     */
    private void cancelOrder() {
        final ManualCancelController mcc = new ManualCancelController(this);
        PostTradeExperienceSubscription subscription = getSubscription();
        final OrderView orderView = subscription != null ? subscription.getOrderData() : null;
        if (orderView != null && orderView.isValid()) {
            mcc.startCancel((Account) orderView.getOrderText());
        } else {
            AppLog.err("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing");
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        final android.app.Dialog dlg;
        // Dialog ids handled here: 12 confirms cancellation, 178 turns the screen off, 25 shows
        // the first-trade alerts dialog; any other id goes to the superclass.
        switch (id) {
            case 12: {
                dlg = ViewUtils.createYesNoDialog(activity(), ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                        R.string.YES, R.string.NO, new Runnable() {
                            public void run() {
                                cancelOrder();
                            }
                        }, new Runnable() {
                            public void run() {
                                final BaseActivity activity = activity();
                                if (activity != null) {
                                    // Declining removes dialog 12 so it is built from scratch the
                                    // next time it is shown.
                                    activity.removeDialog(12);
                                }
                            }
                        }
                );
            }
            break;
            case 178: {
                dlg = ViewUtils.createYesNoDialog(
                        activity(),
                        ResourceStrings.getString(R.string.DO_NOT_SHOW_POST_TRADE_WARNING),
                        R.string.YES, R.string.NO,
                        () -> {
                            // Choosing yes stores the setting that disables this screen, then
                            // closes the host activity.
                            PersistentSettings.instance.setPostTradeExperienceEnabled(false);
                            activity().finish();
                        },
                        null);
            }
            break;
            case 25: {
                // Id 25 needs an args bundle carrying the order account id; when the dialog
                // finishes its action, the subscription is asked to refresh.
                dlg = AlertsUtility.createFirstTradeAlertsDialog(activity(), AccountManager.findAccount(args.getString("atws.act.order.account")), new Runnable() {
                    @Override
                    public void run() {
                        getSubscription().requestRefresh();
                    }
                });
            }
            break;
            default: {
                dlg = null;
            }
        }
        // A null dialog means the id was not handled here.
        return dlg != null ? dlg : super.onCreateDialog(id, args);
    }

    /**
     * @param invertSide if true, the copy will be created with Opposite side, if false original order side.
     */
    private void placeOrderCopy(boolean invertSide) {
        PostTradeExperienceSubscription subscription = getSubscription();
        // Without valid order data nothing happens apart from an error log, and the screen stays
        // open.
        final OrderView orderData = subscription != null ? subscription.getOrderData() : null;

        if (orderData == null || !orderData.isValid()) {
            AppLog.err("PostTradeExperienceFragment.placeOrderCopy failed: no activity or order data is missing");
            return;
        }

        // The parcel is built from the order data before the activity is finished, so the copy
        // does not depend on this screen once it closes.
        final OrderDataParcelFactory parcelHolder = OrderDataParcelFactory.fromOrder(orderData);
        getActivity().finish();

        final Bundle newArguments = new Bundle(getArguments());
        // Side comes from the parcel built from the order. When inverting, the opposite side is
        // written both into the parcel and into the arguments. If no opposite side exists, BUY is
        // used and the case is logged.
        OrderSide curOrderSide = OrderSide.fromCode(AppLog.asString(parcelHolder.getSide()));
        if (invertSide) {
            OrderSide oppositeSide = curOrderSide.opposite();
            char side;
            if (oppositeSide == null) {
                AppLog.err("orderSide=" + curOrderSide + " is invalid to get oppositeSide: order=" + orderData);
                side = OrderSide.BUY.getCode();
            } else {
                side = oppositeSide.getCode();
            }
            parcelHolder.setSide(side);
            newArguments.putChar("atws.act.contractdetails.orderSide", side);
        } else {
            newArguments.putChar("atws.act.contractdetails.orderSide", curOrderSide.getCode());
        }
        // The original order id is removed so the new edit screen does not get it. The parcel
        // under the duplicate key carries the copied values, and the origin tag is "moppside" for
        // an inverted copy and "mduplicate" otherwise.
        newArguments.remove("atws.act.order.orderId");
        newArguments.putParcelable("atws.activity.order.data.duplicate", parcelHolder);
        newArguments.putString("atws.act.contractdetails.orderOrigin", invertSide ? "moppside" : "mduplicate");

        final Intent intent = new Intent(getContext(), OrderEditActivity.class);
        intent.putExtras(newArguments);
        getActivity().startActivity(intent);
    }

    private void showExitStrategyTool() {
        // Ignored without an activity or while the host reports itself paused.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent callerIntent = activity.getIntent();
            final ActivityStates states = ((BaseActivity) activity).states();
            AppLog.log("PTE.showExitStrategy() states: " + states, true);
            if (states.isPaused()) {
                AppLog.warning("ignored showExitStrategyTool: OrderEditActivity is paused");
                return;
            }
            try {
                if (false) {
                    throw (PackageManager.NameNotFoundException) null;
                }
                // The exit-strategy screen gets the order id, the current order side, and the
                // contract details copied from the caller intent. It is started for a result, so
                // the EXIT_STRATEGY result is delivered to the host activity.
                Intent exitStrategyIntent = ExitStrategyActivity.createIntent(activity);
                exitStrategyIntent.putExtra("atws.act.order.orderId", m_orderId);
                exitStrategyIntent.putExtra("atws.act.contractdetails.orderSide", getOrderSide().getCode());
                addContractDetailsExtras(callerIntent, exitStrategyIntent);
                activity.startActivityForResult(exitStrategyIntent, ActivityRequestCodes.EXIT_STRATEGY);
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.error("showExitStrategyTool error: " + e, e);
            }
        }
    }

    /**
     * Copies the caller intent's ActivityExtras to the target and adds this fragment's
     * subscription key counter as the index.
     */
    private void addContractDetailsExtras(Intent from, Intent to) {
        ActivityExtras extras = ActivityExtras.fromIntent(from);
        to.putExtra("atws.contractdetails.data", extras);
        to.putExtra("atws.contractdetails.index", createSubscriptionKey().counter());
    }

    private void syncMoreDetailsText() {
        // Caption follows the panel's real visibility: HIDE_DETAILS while visible, MORE_DETAILS
        // otherwise.
        String text = ResourceStrings.getString(m_moreDetailsPanel.getVisibility() == View.VISIBLE ? R.string.HIDE_DETAILS : R.string.MORE_DETAILS);
        m_moreDetailsButton.setText(ViewUtils.formatText(text));
    }

    private void switchMoreDetails() {
        // a is true when the panel is currently visible. Hiding happens at once at the bottom of
        // the method and stops the chart, while the alpha animates toward 0 on the hidden view.
        // Showing waits for the 500 ms fade to 1 to end, then sets the panel visible and starts
        // the chart. Each call replaces the animator listener set by the previous one.
        final boolean a = m_moreDetailsPanel.getVisibility() == View.VISIBLE;
        m_moreDetailsPanel
                .animate()
                .alpha(a ? 0f : 1f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!a) {
                            m_moreDetailsPanel.setVisibility(View.VISIBLE);
                            syncMoreDetailsText();
                            m_showMoreDetails = true;
                            // The layout request lets the chart holder get its size before the
                            // chart is created; the posted size update runs after that pass so
                            // updateChartSize reads real dimensions.
                            m_chartHolder.requestLayout();
                            startChart();
                            m_moreDetailsPanel.post(() -> updateChartSizeLater());
                        }
                    }

                    private void updateChartSizeLater() {
                        PostTradeExperienceFragment.this.updateChartSize();
                    }
                });
        if (a) {
            m_moreDetailsPanel.setVisibility(View.GONE);
            syncMoreDetailsText();
            m_showMoreDetails = false;
            stopChart();
        }
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Stores the panel's actual visibility, not m_showMoreDetails, so a half-finished show
        // animation is saved as closed.
        outState.putBoolean(SHOW_MORE_DETAILS, m_moreDetailsPanel.getVisibility() == View.VISIBLE);
        outState.putSerializable(ORDER_SUBSCRIBE_STATE, m_subscribeState);
    }

    @Override
    protected void onDestroyGuarded() {
        // The chart is torn down and unregistered before the base class destroys the fragment;
        // afterwards the subscription, if still reachable, is told to hide the calendar.
        destroyChartAdapter();
        super.onDestroyGuarded();
        final PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.hideCalendar();
        }
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    private void localUpdateMainOrderFromOrderData() {
        // Everything below runs only for valid order data once views exist (m_orderStatusDesc
        // non-null); otherwise the state goes back to SUBSCRIBED and the loading view returns.
        PostTradeExperienceSubscription subscription = getSubscription();
        final OrderView orderView = subscription != null ? subscription.getOrderData() : null;
        if ((orderView != null) && orderView.isValid() && m_orderStatusDesc != null) {
            // Marking SUCCEEDED before showLoading flips the screen from the progress bar to the
            // status views.
            m_subscribeState = SubscribeState.SUCCEEDED;
            showLoading();
            ViewUtils.setVisible(m_buttonsScroll, true);

            final String status = AppLog.asString(orderView.getOrderStatus());
            final String statusDesc = AppLog.asString(orderView.getOrderStatusDescription());
            // The server's status description is preferred; when it is empty, ORDER_HAS_STATUS is
            // formatted with the raw status.
            if (AppLog.isNotEmpty(statusDesc)) {
                m_orderStatusDesc.setText(statusDesc);
            } else {
                m_orderStatusDesc.setText(String.format(ResourceStrings.getString(R.string.ORDER_HAS_STATUS), status));
            }

            // if code field is empty fallback to Name field
            String orderDescription = AppLog.asNonNullString(orderView.getCodeText());
            orderDescription = AppLog.isEmpty(orderDescription) ? AppLog.asNonNullString(orderView.getNameText()) : orderDescription;
            m_orderDescription.setText(orderDescription);

            m_sizeAndFills.setText(AppLog.asString(orderView.getSizeAndFills()));

            // Exact match on "Filled" picks the success icon and reveals the view-trades button;
            // any other status gets the submitted icon and hides that button.
            final boolean isFilled = AppLog.areEqual("Filled", status);
            m_statusImage.setImageResource(isFilled ? R.drawable.post_trade_ok : R.drawable.post_submit);

            m_moreDetailsButton.setVisibility(View.VISIBLE);
            // Reapplies the wanted panel state directly, without the animation or the chart start
            // done by switchMoreDetails.
            m_moreDetailsPanel.setVisibility(m_showMoreDetails ? View.VISIBLE : View.GONE);

            m_viewTradesButton.setVisibility(isFilled ? View.VISIBLE : View.GONE);

            // subscription is non-null here because orderView was read from it.
            OrderRecord contractRecord = subscription.getContractRecord();
            final boolean isActive = AppLog.asBoolean(orderView.getActiveFlag(), false);
            OrderType orderType = null;
            Object oorderType = orderView.getOrderSpec();
            if (oorderType instanceof OrderTypeHolder) {
                OrderTypeHolder orderTypeHolder = (OrderTypeHolder) oorderType;
                orderType = orderTypeHolder.getOrderType();
            }
            m_upcomingFor.setText(String.format(ResourceStrings.getString(R.string.UPCOMING_FOR), AppLog.asNonNullString(orderView.getDescriptionText())));

            OrderSide orderSide = OrderSide.fromCode(AppLog.asString(orderView.getIndicator()));
            ContractInfo contract = subscription.getUnderlying();

            OrderType normedOrderType = orderType;

            Account account = (Account) orderView.getOrderText();
            Number condition = (Number) orderView.getPercentValue();


            // Collects the six button states, one for exit strategy, two for cancel and modify,
            // one for alert and two for duplicate and opposite, and applies them together.
            ArrayList<Pair<OrderActionButtons.ActionButton, OrderActionButtons.ButtonState>> states = new ArrayList<>(6);
            states.add(updateExitStrategyOrderAction(status, isActive, normedOrderType, contractRecord, condition));
            states.addAll(updateCancellationOrderActions(status));
            states.add(updateAlertOrderAction(account));

            states.addAll(updateDuplicatorOrderActions(orderSide, orderView.getRawText(), contract, isActive));


            m_orderActionsVM.applyStates(states);

            // Book trader, order wheel and options shortcuts are offered only without the
            // post-trade web app, each gated by its own contract check; the surrounding container
            // shows when at least one of them is shown.
            if (!Control.getInstance().getReadOnlyState().isPostTradeWebappEnabled()) {
                final boolean tradeContract = ContractFilters.canTradeContract(contract, contractRecord);
                m_bookTraderBtn.setVisibility(tradeContract ? View.VISIBLE : View.GONE);

                final boolean orderPad = MarketDataUtils.supportsWheelOrder(contractRecord.getConidExchange());
                m_orderWheelBtn.setVisibility(orderPad ? View.VISIBLE : View.GONE);

                final boolean tradeOrder = ContractFilters.canTradeOrder(contractRecord);
                m_optionBtn.setVisibility(tradeOrder ? View.VISIBLE : View.GONE);

                ViewUtils.setVisible(m_tryAlsoContainer, tradeContract || tradeOrder || orderPad);
            } else {
                ViewUtils.setVisible(m_tryAlsoContainer, false);
            }

            final ContractOrder rules = subscription.getOrderRules();

            // The action row shows the side's past-tense name once filled, e.g. "Bought", and its
            // plain name otherwise.
            addOrderDataField(ResourceStrings.getString(R.string.ACTION), isFilled ? orderSide.getPastTenseName() : orderSide.getDisplayName());

            Number orderQty = (Number) orderView.getNumericValue();
            // For a filled order whose quantity is an unset double, the value from getPercentValue
            // (condition) is shown instead when present.
            if (isFilled && orderQty != null && AppLog.isUnsetDouble(orderQty.doubleValue()) && condition != null) {
                orderQty = condition;
            }
            // Quantity format and suffix come from the order rules; without rules the format is
            // null and the suffix an empty string. A null quantity is formatted as 0.
            String tif = rules != null ? rules.getQuantityFormat() : null;
            String tipDate = rules != null ? rules.getQuantitySuffix() : "";

            final String orderQtyStr = ContractOrder.formatQuantity(Double.valueOf(orderQty != null ? orderQty.doubleValue() : 0d), false, tif, contract, tipDate, isActive, orderSide.getCode());
            final String fieldName = rules != null ? rules.getQuantityLabel() : null;
            // The label can come from the rules, but the tag is the QUANTITY string, so later
            // updates find the same row even if the label changes.
            addOrderDataField(!AppLog.isNotEmpty(fieldName) ? ResourceStrings.getString(R.string.QUANTITY) : fieldName, orderQtyStr, ResourceStrings.getString(R.string.QUANTITY));

            // Uses the OrderType display name when the order spec was an OrderTypeHolder;
            // otherwise the spec is shown as a plain string.
            String ordType = normedOrderType != null ? normedOrderType.getDisplayName() : AppLog.asString(oorderType);
            addOrderDataField(ResourceStrings.getString(R.string.ORDER_TYPE), ordType);

            // Price-capped orders show the price cap, or NONE when missing; all other types show
            // the limit price when present, formatted by the rules' PriceFormatter only when it is
            // a Double and rules exist.
            if (AppLog.areEqual(normedOrderType, OrderType.PRICE_CAPPED)) {
                Object priceCap = orderView.getPriceCap();
                String priceCapVal = priceCap != null ? AppLog.asString(priceCap) : ResourceStrings.getString(R.string.NONE);
                addOrderDataField(ResourceStrings.getString(R.string.PRICE_CAP), priceCapVal);
            } else {
                Object limitPrice = orderView.getLimitPrice();
                if (limitPrice != null) {
                    String priceStr = limitPrice instanceof Double && rules != null ?
                            rules.getPriceFormatter().format((Double) limitPrice).toString() : AppLog.asString(limitPrice);
                    addOrderDataField(ResourceStrings.getString(R.string.LIMIT_PRICE), priceStr);
                }
            }

            // The value from getCountText is labelled TRIGGER_PRICE for marketable order types and
            // STOP_PRICE otherwise; the tag stays STOP_PRICE so either label updates the same row.
            Object stopPrice = orderView.getCountText();
            if (stopPrice != null) {
                final String dlgTitle = ResourceStrings.getString(R.string.STOP_PRICE);
                boolean isMarketable = OrderEntryDataHolder.isMarketableTypeOf(normedOrderType);
                addOrderDataField(isMarketable ? ResourceStrings.getString(R.string.TRIGGER_PRICE) : dlgTitle,
                        stopPrice instanceof Double && rules != null ?
                                rules.getPriceFormatter().format((Double) stopPrice).toString() : AppLog.asString(stopPrice), dlgTitle);
            }

            final String orderRouteId = AppLog.asString(orderView.getFieldText());
            // The time-in-force code is looked up with TifOrder.fromCode, passing true as its
            // second argument, and its display name is shown.
            final TifOrder orderRoute = TifOrder.fromCode(orderRouteId, true);
            addOrderDataField(ResourceStrings.getString(R.string.TIF), orderRoute.getDisplayName());

            Object displayNumber = orderView.getSourceText();
            String displaySize = null;
            // Null or Double values go through formatDisplaySize; if that returns null for a
            // non-null Double, Double.toString is used. Values of any other type are shown as
            // strings.
            if (displayNumber == null || displayNumber instanceof Double) {
                final Double displayNumberDouble = (Double) displayNumber;
                displaySize = NumberFormatUtils.formatDisplaySize(displayNumberDouble);
                if (displaySize == null && displayNumberDouble != null) {
                    displaySize = displayNumberDouble.toString();
                }
            } else {
                displaySize = AppLog.asString(displayNumber);
            }
            addOrderDataField(ResourceStrings.getString(R.string.DISPLAY), displaySize);


            Object outside = orderView.getDetailText();
            // Only shown when the value equals Boolean.TRUE; false or other values add no row.
            if (outside != null && AppLog.areEqual(Boolean.TRUE, outside)) {
                addOrderDataField(ResourceStrings.getString(R.string.OUTSIDE_RTH), ResourceStrings.getString(R.string.YES));
            }

            Object pma = orderView.getAlternateLimit();
            if (pma != null && AppLog.areEqual(Boolean.TRUE, pma)) {
                addOrderDataField(ResourceStrings.getString(R.string.USE_PRICE_MANAGEMENT_ALGO), ResourceStrings.getString(R.string.YES));
            }

            Object trailPrice = orderView.getTrailingAmount();
            if (trailPrice != null) {
                Object trailingValue = orderView.getTrailingAmountUnit();
                // Amount and unit are joined with a single space, e.g. "0.5 %".
                addOrderDataField(ResourceStrings.getString(R.string.TRAILING_AMOUNT), AppLog.asString(trailPrice) + " " + AppLog.asString(trailingValue));
            }

            Object relOffset = orderView.getRateValue();
            if (relOffset != null) {
                addOrderDataField(ResourceStrings.getString(R.string.REL_OFFSET), AppLog.asString(relOffset));
            }

            Object relPrc = orderView.getLmtPriceOffset();
            if (relPrc != null) {
                String offsetVal = AppLog.asString(relPrc);
                // Double offsets are converted through the rules' PriceFormatter, or the default
                // one without rules; if toOffset returns null, the plain string form is kept.
                if (relPrc instanceof Double) {
                    PriceFormatter prcFmt = (rules != null ? rules.getPriceFormatter() : null);
                    if (prcFmt == null) {
                        prcFmt = PriceFormatter.getDefault();
                    }
                    final OffsetValue ov = prcFmt.toOffset((Double) relPrc);
                    if (ov != null) {
                        offsetVal = ov.toString();
                    }
                }
                addOrderDataField(ResourceStrings.getString(R.string.REL_PRC_OFFSET), offsetVal);
            }

            Object gtd = orderView.getSecondaryValue();


            // The value is parsed as epoch milliseconds. A parse failure leaves 0, which is
            // skipped, as are unset and negative values; e.g. 1700000000000 is shown as date text,
            // a space, then time text.
            if (gtd != null) {
                long expDate = 0;
                try {
                    expDate = Long.valueOf(AppLog.asString(gtd));
                } catch (Exception ex) { /* ignore */ }
                if (!AppLog.isUnsetLong(expDate) && expDate > 0) {
                    Date childOrderExpDate = new Date(expDate);
                    final String dateText = OrderDateFormats.dateFormat.format(childOrderExpDate);
                    final String timeText = OrderDateFormats.TIME_FORMAT.format(childOrderExpDate);

                    addOrderDataField(ResourceStrings.getString(R.string.MANUAL_ORDER_TIME), dateText + " " + timeText);
                }
            }

            if (account != null) {
                addOrderDataField(ResourceStrings.getString(R.string.ACCOUNT), account.getDisplayName());
            }

            Object alloc = orderView.getSideType();
            if (alloc != null) {
                // Allocation objects show their method name; anything else is shown as a string.
                String allocValue = alloc instanceof OrderAllocation? ((OrderAllocation)alloc).getMethodName() : AppLog.asString(alloc);
                addOrderDataField(ResourceStrings.getString(R.string.ALLOCATION_METHOD), allocValue);
            }

            Object originObj = orderView.getTrailingNext();
            if (originObj != null) {
                String origin = null;
                // A Character, or a one-character String, is passed to OrderOriginFormatter; when
                // that yields null, or for any other type, the raw value's string is shown.
                if (originObj instanceof Character) {
                    final Character c = (Character) originObj;
                    origin = OrderOriginFormatter.format(c);
                } else if ((originObj instanceof String) && originObj.toString().length() == 1) {
                    final String s = originObj.toString();
                    origin = OrderOriginFormatter.format(s.charAt(0));
                }
                origin = origin != null ? origin : AppLog.asString(originObj);
                addOrderDataField(ResourceStrings.getString(R.string.ORDER_ORIGINATOR), origin);
            }
            // Offers the first-trade alerts prompt for the order's account on each successful
            // update.
            AlertsUtility.showFirstTradeAlertDialog(activity(), account);

            applyCalendarVisibility();

            // In right-to-left layouts the buttons are scrolled to their end once. The tag marks
            // that the one-shot layout listener was installed, so later updates do not add more;
            // the scroll runs 500 ms after the first layout.
            if (ViewUtils.isRtl() && m_buttonsScroll.getTag() == null) {
                m_buttonsScroll.setTag(new Object());
                m_buttonsScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        m_buttonsScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        m_buttonsScroll.postDelayed(this::scrollToEnd, 500);
                    }

                    private void scrollToEnd() {
                        m_buttonsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                });
            }

        } else {
            m_subscribeState = SubscribeState.SUBSCRIBED;
            showLoading();
        }
    }

    /**
     * Returns AVAILABLE when shouldHideExitStrategy gives no reason, HIDDEN otherwise, and logs
     * the reason only when it differs from the last one logged.
     */
    private Pair<OrderActionButtons.ActionButton, OrderActionButtons.ButtonState> updateExitStrategyOrderAction(String status, boolean isActive, OrderType orderType, OrderRecord contractRecord, Number condition) {
        boolean buttonState;
        String hideReason;
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription == null) {
            hideReason = "no subscription";
        } else {
            hideReason = shouldHideExitStrategy(status, isActive, orderType, contractRecord, condition);
        }
        buttonState = hideReason == null;

        String hrm;
        if (buttonState) {
            hrm = "exit strategy tool not-hidden";
        } else {
            hrm = "exit strategy tool hidden: " + hideReason;
        }
        if (!AppLog.areEqual(hrm, m_lastHideReason)) {
            AppLog.warning(hrm);
            m_lastHideReason = hrm;
        }

        return new Pair<>(OrderActionButtons.ActionButton.EXIT_STRATEGY,
                buttonState ? OrderActionButtons.ButtonState.AVAILABLE : OrderActionButtons.ButtonState.HIDDEN);
    }

    /**
     * Returns null when the exit-strategy tool may be shown, otherwise a reason text.
     * contractRecord must be non-null. Record availability and the feature flag are checked first,
     * then order checks in a fixed order. A cancelled order is hidden only when condition is null
     * or 0, so "Cancelled" with condition 2.0 goes on to the chart, type and isActive checks.
     * isActive true hides with the reason "CashQtyOrder".
     */
    public static String shouldHideExitStrategy(String status, boolean isActive, OrderType orderType, OrderRecord contractRecord, Number condition) {
        String hideReason = null;
        Boolean rEs = contractRecord.isExitStrategyAvailable();
        if (rEs == null) {
            hideReason = "unknown exitStrategyAvailable";
        } else if (!rEs) {
            hideReason = "exitStrategy is not available per Record";
        } else if (!Control.getInstance().getReadOnlyState().isExitStrategyEnabled()) {
            hideReason = "AllowedFeatures: allowExitStrategy not allowed: " + AllowedFeatures.EXIT_STRATEGY;
        } else {
            if (AppLog.areEqual("Cancelled", status)
                    && (condition == null || condition.doubleValue() == 0d)) {
                hideReason = "order is Cancelled";
            } else if (AppLog.areEqual("Inactive", status)) {
                hideReason = "order is Inactive";
            } else if (!ChartTraderModel.isSupportedContract(contractRecord)) {
                hideReason = "chart is not supported for contract: sectype=" + contractRecord.getSecType() + "; record" + contractRecord;
            } else if (!AttachedOrderBuilder.isChartOrderType(orderType)) {
                hideReason = "order Type is not supported: " + orderType;
            } else if (isActive) {
                hideReason = "CashQtyOrder";
            }
            if (hideReason != null) {
                hideReason = "exit strategy tool available per record but: " + hideReason;
            }
        }
        return hideReason;
    }


    /**
     * Duplication is refused for a side that is neither buy nor sell, when the arguments carry a
     * combo conid, when the raw text is non-empty, or when the contract equals
     * UNSUPPORTED_FOR_COPY.
     */
    private boolean isDuplicationAllowed(OrderSide orderSide, String orderRawText, ContractInfo contract) {
        if (!(orderSide.isBuy() || orderSide.isSell())) return false; //unknown side
        Bundle args = getArguments();
        if (args != null && args.containsKey("atws.activity.order.open.combo.conid")) {
            return false; //for combo;
        }
        if (AppLog.isNotEmpty(orderRawText)) return false;
        if (AppLog.areEqual(contract, ContractInfo.UNSUPPORTED_FOR_COPY)) return false;

        return true;
    }


    /**
     * Cancel and modify share one state: AVAILABLE while OrderStatus.isActive(status) holds,
     * HIDDEN otherwise.
     */
    private Collection<Pair<OrderActionButtons.ActionButton, OrderActionButtons.ButtonState>> updateCancellationOrderActions(String status) {

        final OrderActionButtons.ButtonState buttonState;

        if (OrderStatus.isActive(status)) {
            buttonState = OrderActionButtons.ButtonState.AVAILABLE;
        } else {
            buttonState = OrderActionButtons.ButtonState.HIDDEN;
        }
        return Arrays.asList(
                new Pair<>(OrderActionButtons.ActionButton.CANCEL_ORDER, buttonState),
                new Pair<>(OrderActionButtons.ActionButton.MODIFY_ORDER, buttonState)
        );
    }

    private Collection<Pair<OrderActionButtons.ActionButton, OrderActionButtons.ButtonState>> updateDuplicatorOrderActions(OrderSide orderSide, String orderRawText, ContractInfo contract, boolean isActive) {
        // Called before the view exists, this returns no pairs, so applyStates gets no duplicate
        // or opposite entries.
        if (m_orderActionsVM == null) {
            AppLog.warning("Duplicator tools' UI tried to be updated at Post Trade Exp screen, but layout is not yet inflated.");
            return Collections.emptyList();
        }

        final Pair<OrderActionButtons.ActionButton, OrderActionButtons.ButtonState> duplicate, opposite;

        if (isDuplicationAllowed(orderSide, orderRawText, contract)) {

            // When isActive is true, a copy whose side is sell is shown UNAVAILABLE rather than
            // hidden. For example, an active BUY order gives duplicate AVAILABLE and opposite
            // (SELL) UNAVAILABLE; an inactive order gives both AVAILABLE.
            duplicate = new Pair<>(OrderActionButtons.ActionButton.DUPLICATE_ORDER,
                    (isActive && orderSide.isSell()) ? OrderActionButtons.ButtonState.UNAVAILABLE : OrderActionButtons.ButtonState.AVAILABLE);

            OrderSide oppositeSide = orderSide.opposite();
            if (oppositeSide == null) {
                //avoid crashing, fallback to BUY
                AppLog.err("orderSide=" + orderSide + " is invalid to get oppositeSide. It should not happen. Fallback to BUY.");
                oppositeSide = OrderSide.BUY;
            }
            opposite = new Pair<>(OrderActionButtons.ActionButton.OPPOSITE_ORDER,
                    (isActive && oppositeSide.isSell()) ? OrderActionButtons.ButtonState.UNAVAILABLE : OrderActionButtons.ButtonState.AVAILABLE);
        } else {
            duplicate = new Pair<>(OrderActionButtons.ActionButton.DUPLICATE_ORDER, OrderActionButtons.ButtonState.HIDDEN);
            opposite = new Pair<>(OrderActionButtons.ActionButton.OPPOSITE_ORDER, OrderActionButtons.ButtonState.HIDDEN);
        }

        return Arrays.asList(duplicate, opposite);
    }

    /**
     * Available only when first-trade alerts are allowed for the account and the underlying
     * contract is eligible; a missing subscription passes a null contract to the eligibility
     * check.
     */
    private Pair<OrderActionButtons.ActionButton, OrderActionButtons.ButtonState> updateAlertOrderAction(Account account) {

        boolean buttonState;
        final PostTradeExperienceSubscription subscription = getSubscription();
        final ContractInfo contract = subscription != null ? subscription.getUnderlying() : null;

        boolean alertEnabled = AlertsUtility.isFirstTradeAlertAllowed(account) && AlertEligibility.isEligible(contract);
        buttonState = alertEnabled;

        return new Pair<>(OrderActionButtons.ActionButton.CREATE_ALERT,
                buttonState ? OrderActionButtons.ButtonState.AVAILABLE : OrderActionButtons.ButtonState.HIDDEN);
    }


    /**
     * Without an explicit tag the label text doubles as the tag used to find the row later.
     */
    private void addOrderDataField(String name, String value) {
        addOrderDataField(name, value, name);
    }

    /**
     * An existing row with this tag is reused wherever it lives, searched in the order right,
     * left, bottom. A new row goes to the right column only if it has fewer children than the
     * left. With left 2 and right 2 it goes left; with left 3 and right 2 it goes right.
     */
    private void addOrderDataField(String name, String value, String tag) {
        ViewGroup targetContainer = null;
        if (m_ordFieldsContainerRight.findViewWithTag(tag) != null) {
            targetContainer = m_ordFieldsContainerRight;
        } else if (m_ordFieldsContainerLeft.findViewWithTag(tag) != null) {
            targetContainer = m_ordFieldsContainerLeft;
        } else if (m_ordFieldsContainerBottom.findViewWithTag(tag) != null) {
            targetContainer = m_ordFieldsContainerBottom;
        }

        if (targetContainer == null) {
            targetContainer = m_ordFieldsContainerRight.getChildCount() < m_ordFieldsContainerLeft.getChildCount()
                    ? m_ordFieldsContainerRight : m_ordFieldsContainerLeft;
        }
        addOrderDataField(targetContainer, name, value, tag);
    }

    /**
     * Updates the value of an existing row or inflates a new label/value row. The label is tagged
     * tag + "_lb", so both views can be found again. Rows outside the bottom column get overflow
     * listeners on both their value and label.
     */
    private void addOrderDataField(final ViewGroup target, String name, String value, String tag) {
        TextView valueView;
        TextView labelView;
        valueView = (TextView) target.findViewWithTag(tag);
        labelView = (TextView) target.findViewWithTag(tag + "_lb");
        if (valueView != null) {
            valueView.setText(value);
        } else {
            final View view = LayoutInflater.from(target.getContext()).inflate(R.layout.label_value, null);
            labelView = (TextView) view.findViewById(R.id.label);
            labelView.setTextAppearance(R.style.oe_post_trade_ord_field_label);
            labelView.setText(name);
            labelView.setTag(tag + "_lb");

            valueView = (TextView) view.findViewById(R.id.value);
            valueView.setTextAppearance(R.style.oe_post_trade_ord_field_value);
            valueView.setTag(tag);
            valueView.setText(value);

            target.addView(view);
            // Margins are set after addView because a view inflated with a null root has no layout
            // params until the container assigns them.
            final int verticalGap = ResourceStrings.getDimensionPixelSize(R.dimen.post_trade_experience_order_fields_gap);

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.topMargin = verticalGap;
            marginLayoutParams.bottomMargin = verticalGap;
        }
        if ((target != m_ordFieldsContainerBottom)) {
            prepareListenerToDetectNoEnoughSpace(target, name, value, tag, valueView);
            prepareListenerToDetectNoEnoughSpace(target, name, value, tag, labelView);
        }
    }

    /**
     * On the first global layout where the view has a width, the listener removes itself. It
     * compares the text's measured width plus horizontal padding with the view width, e.g. 190 +
     * 16 > 200. A row that does not fit is moved into the bottom column and the columns are
     * rebalanced.
     */
    private void prepareListenerToDetectNoEnoughSpace(ViewGroup target, final String name, final String value, final String tag, TextView observableView) {
        //Looks weird that we inspect label text to verify it's value layout...
        final TextView textView = observableView;
        final View containerView = (View) observableView.getParent();
        final ViewGroup viewGroup = target;
        final ViewTreeObserver viewTreeObserver = containerView.getViewTreeObserver();
        // A dead observer cannot take listeners, so no overflow check is set up.
        if (!viewTreeObserver.isAlive()) {
            return;
        }
        final String tName = name;
        final String tTag = tag;
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = textView.getWidth();

                if (width > 0 && viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                    if (textView.getPaint().measureText(textView.getText().toString()) + textView.getPaddingLeft() + textView.getPaddingRight() > width) {
                        //This view is too big for container, let's move it to bottom
                        if (m_ordFieldsContainerBottom != textView.getParent()) {
                            // The whole inflated row is removed from its column and rebuilt in the
                            // bottom column, where addOrderDataField attaches no further overflow
                            // listeners.
                            viewGroup.removeView((View) textView.getParent());
                            addOrderDataField(m_ordFieldsContainerBottom, tName, value, tTag);
                            checkOrderFieldsOptimalContainerAllocation();
                        } else {
                            AppLog.warning("prepareListenerToDetectNoEnoughSpace:" + tName + "|" + value + " already moved.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Moves at most one row per call. A single row with the other column empty moves to the
     * bottom. Otherwise, when one column has at least two more rows, its first row moves to the
     * other: left 3 and right 1 becomes 2 and 2.
     */
    private void checkOrderFieldsOptimalContainerAllocation() {
        int rcc = m_ordFieldsContainerRight.getChildCount();
        int rlc = m_ordFieldsContainerLeft.getChildCount();

        if (rlc == 0 && rcc == 1) {
            View item = m_ordFieldsContainerRight.getChildAt(0);
            m_ordFieldsContainerRight.removeView(item);
            m_ordFieldsContainerBottom.addView(item);
        } else if (rlc == 1 && rcc == 0) {
            View item = m_ordFieldsContainerLeft.getChildAt(0);
            m_ordFieldsContainerLeft.removeView(item);
            m_ordFieldsContainerBottom.addView(item);
        } else if (rlc > 0 && rlc > rcc && (rlc - rcc > 1)) {
            View item = m_ordFieldsContainerLeft.getChildAt(0);
            m_ordFieldsContainerLeft.removeView(item);
            m_ordFieldsContainerRight.addView(item);
        } else if (rcc > 0 && rcc > rlc && (rcc - rlc > 1)) {
            View item = m_ordFieldsContainerRight.getChildAt(0);
            m_ordFieldsContainerRight.removeView(item);
            m_ordFieldsContainerLeft.addView(item);
        }
    }

    /**
     * Returns silently without a subscription, valid order data or arguments.
     */
    private void createAndOpenAlert() {
        final PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription == null) return;

        final OrderView orderData = subscription.getOrderData();
        final Bundle arguments = getArguments();

        if (orderData == null || !orderData.isValid() || arguments == null) {
            return;
        }
        final ActivityExtras contractDetailsData = (ActivityExtras) arguments.getParcelable("atws.contractdetails.data");
        ActivityExtras.ContractDetails contractModel = contractDetailsData != null ? contractDetailsData.getContract() : null;

        final String contractCode = subscription.getUnderlying() != null ? subscription.getUnderlying().getKey() : null;
        String stock = contractModel != null ? contractModel.getExchange() : null;
        final AlertSpec.Builder alertSpecBuilder = new AlertSpec.Builder();
        alertSpecBuilder.setType(Integer.valueOf(AlertCategory.ORDER.getCode()));
        // The alert symbol is "symbol@exchange"; a missing contract model gives "*" for the symbol
        // and an empty exchange gives "*", e.g. "*@*" with no contract details.
        alertSpecBuilder.setSymbol((contractModel != null ? contractModel.getSymbol() : "*") + "@" + (!AppLog.isNotEmpty(stock) ? "*" : stock));
        alertSpecBuilder.setUnderlyingCode(contractCode);
        alertSpecBuilder.setOrderScope("o");

        final ArrayList<AlertItem> items = new ArrayList<>();
        items.add(new AlertItem(alertSpecBuilder));
        // One ORDER-category alert item scoped with "o" is wrapped in a request and opened in a
        // transparent alerts activity, with the account id added when the order has an account.
        final AlertRequest alertRequest = new AlertRequest("", "", items, false, null, false);

        final Activity activity = activity();
        final Intent intent = new Intent(activity, AppHolder.instance().alertsActivity());
        intent.putExtra("atws.activity.alerts.AlertData", alertRequest);
        intent.putExtra("atws.activity.transparent", true);
        if (orderData.getOrderText() != null) {
            intent.putExtra("atws.act.order.account", ((Account) orderData.getOrderText()).getId());
        }
        activity.startActivity(intent);
    }

    /**
     * New arguments mean a different order, so with a view present the chart is stopped, the panel
     * closed and every column emptied. The state returns to SUBSCRIBED and loading shows until new
     * data arrives; before the view exists only the state is reset.
     */
    @Override
    public void setArguments(Bundle b) {
        super.setArguments(b);
        if (m_moreDetailsPanel != null) {
            stopChart();
            m_moreDetailsPanel.setVisibility(View.GONE);
            m_showMoreDetails = false;
            syncMoreDetailsText();
        }
        if (m_ordFieldsContainerRight != null) {
            m_ordFieldsContainerRight.removeAllViews();
        }
        if (m_ordFieldsContainerLeft != null) {
            m_ordFieldsContainerLeft.removeAllViews();
        }
        if (m_ordFieldsContainerBottom != null) {
            m_ordFieldsContainerBottom.removeAllViews();
        }
        m_subscribeState = SubscribeState.SUBSCRIBED;
        showLoading();
    }

    private void showLoading() {
        if (m_progressBar != null) {
            // The local is true exactly while the state is SUBSCRIBED: then the progress bar shows
            // and the status views hide; in the other states this is reversed.
            final boolean finished = m_subscribeState == SubscribeState.SUBSCRIBED;
            m_progressBar.setVisibility(finished ? View.VISIBLE : View.GONE);
            m_orderStatusPanel.setVisibility(finished ? View.GONE : View.VISIBLE);
            m_orderStatusDesc.setVisibility(finished ? View.GONE : View.VISIBLE);
            m_orderDescription.setVisibility(finished ? View.GONE : View.VISIBLE);
            m_sizeAndFills.setVisibility(finished ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        final Bundle arguments = getArguments();
        // The order id is read on every resume so it follows the current arguments.
        m_orderId = arguments != null ? arguments.getLong("atws.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;
        applyCalendarVisibility();
        // Reapplied on resume so a restored FAILED state shows the error view again.
        applyFailStateIfNeeded();
    }

    private void applyCalendarVisibility() {
        if (m_calendarWebAppLayout == null) {
            return;
        }

        final PostTradeExperienceSubscription subscription = getSubscription();
        // The calendar shows only after a successful update, with a subscription, without the
        // post-trade web app, and for an underlying allowed for the account; the && order keeps
        // getUnderlying from being called on a null subscription.
        final boolean show = m_subscribeState == SubscribeState.SUCCEEDED && subscription != null && !Control.getInstance().getReadOnlyState().isPostTradeWebappEnabled();

        ViewUtils.setVisible(m_calendarWebAppLayout, show && ContractFilters.isAllowedForAccount(subscription.getUnderlying()));
    }

    private void applyFailStateIfNeeded() {
        // Shows the submit error text with a warning icon and hides the order description, fills,
        // details button, shortcuts, calendar, web app and action buttons; it does nothing until
        // views exist.
        if (m_progressBar != null && m_subscribeState == SubscribeState.FAILED) {
            m_progressBar.setVisibility(View.GONE);
            m_orderStatusPanel.setVisibility(View.VISIBLE);
            m_orderDescription.setVisibility(View.GONE);
            m_orderStatusDesc.setVisibility(View.VISIBLE);
            m_orderStatusDesc.setText(ResourceStrings.getString(R.string.ERR_ORDER_SUBMIT));
            m_statusImage.setImageResource(R.drawable.warning);
            m_sizeAndFills.setVisibility(View.GONE);
            m_moreDetailsButton.setVisibility(View.GONE);
            ViewUtils.setVisible(m_tryAlsoContainer, false);
            ViewUtils.setVisible(m_calendarWebAppLayout, false);
            ViewUtils.setVisible(m_postTradeWebAppContainer, false);
            ViewUtils.setVisible(m_buttonsScroll, false);
        }
    }

    /**
     * Returns at once if a chart is already built. The chart needs a chart subscription and a
     * plain underlying, or the holder is hidden. After the first layout it requests another, then
     * posts the listener registration, sizing and record binding. Each step rechecks that the
     * chart was not destroyed in between.
     */
    private void startChart() {
        AppLog.debug("PostTradeExperienceFragment.startChart()");
        if (m_chartAdapter != null) {
            return;
        }
        PostTradeExperienceSubscription subscription = getSubscription();
        final PostTradeExperienceChart chartSubscription = subscription != null ? subscription.getChart() : null;
        final boolean showChart =  chartSubscription != null && ContractFilters.isPlainContract(subscription.getUnderlying());
        if (showChart) {
            m_chartHolder.setVisibility(View.VISIBLE);
            m_chartAdapter = new ChartController(getActivity(), m_chartHolder, false, chartSubscription, ChartView.ChartMode.postTradeExperience, subscription.getContractRecord());
            m_chartAdapter.setClickListener(m_chartClickListener);
            final View chartAdapterView = m_chartAdapter.getView();
            m_chartHolder.addView(chartAdapterView);
            m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (m_chartAdapter == null) {
                        return;
                    }
                    m_chartHolder.requestLayout();
                    m_chartHolder.post(new Runnable() {
                        @Override
                        public void run() {
                            PostTradeExperienceSubscription subscription = getSubscription();
                            final ChartSubscription chartSubscription = subscription != null ? subscription.getChart() : null;
                            if (m_chartAdapter == null || chartSubscription == null) {
                                return;
                            }
                            chartSubscription.onListenerAdded(PostTradeExperienceFragment.this);
                            updateChartSize();
                            OrderRecord r = subscription.getContractRecord();
                            chartSubscription.setRecord(r.getActivityModel(), r);
                        }
                    });
                }
            });
        } else {
            m_chartHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Tapping the chart opens contract details only when the arguments carry contract details
     * data.
     */
    private final View.OnClickListener m_chartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Bundle arguments = getArguments();
            final Parcelable data = arguments != null ? arguments.getParcelable("atws.contractdetails.data") : null;
            if (data != null) {
                final Intent intent = new Intent(activity(), AppHolder.instance().contractDetailsActivity());
                intent.putExtra("atws.contractdetails.data", data);
                activity().startActivity(intent);
            }
        }
    };

    /**
     * Hides the holder and stops chart data when the subscription has a contract record, then
     * destroys the adapter so a later startChart builds a new one.
     */
    private void stopChart() {
        if (m_chartHolder != null) m_chartHolder.setVisibility(View.GONE);
        PostTradeExperienceSubscription subscription = getSubscription();
        OrderRecord contractRecord = subscription != null ? subscription.getContractRecord() : null;
        if (contractRecord != null) {
            final ChartSubscription chartSubscription = subscription.getChart();
            if (chartSubscription != null) {
                chartSubscription.onDataStop();
            }
        }
        destroyChartAdapter();
    }

    private void updateChartSize() {
        if (m_chartAdapter == null) {
            return;
        }
        if (m_chartHolder != null) {
            // Holder dimensions are 0 before layout, which is why callers run this from posted or
            // delayed tasks.
            final int chartWidth = m_chartHolder.getWidth();
            final int chartHeight = m_chartHolder.getHeight();
            AppLog.trace("PostTradeExperienceFragment.updateChartSize chartHolder: width=" + chartWidth + "; height=" + chartHeight);
            m_chartAdapter.setSize(chartWidth, chartHeight);
        }
    }

    /**
     * Views are removed first; the chart subscription listener is unregistered before the
     * controller is destroyed, and the field is nulled so startChart can rebuild.
     */
    private void destroyChartAdapter() {
        if (m_chartHolder != null) {
            m_chartHolder.removeAllViews();
        }
        if (m_chartAdapter != null) {
            PostTradeExperienceSubscription subscription = getSubscription();
            ChartSubscription chartSubscription = subscription != null ? subscription.getChart() : null;
            if (chartSubscription != null) {
                chartSubscription.onListenerRemoved(this);
            }
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final PostTradeExperienceFragment that = this;
        // The 50 ms delay gives the new configuration a layout pass before the chart is resized to
        // the holder.
        m_moreDetailsPanel.postDelayed(() -> that.updateChartSize(), 50);
    }


    @Override
    public ChartEventListener getChartPaintCallback() {
        // Null whenever no chart is built.
        return m_chartAdapter;
    }

    @Override
    public BaseActivity activity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public void updateMainOrderFromOrderData() {
        final PostTradeExperienceFragment that = this;
        AccountInfo.post(() -> that.localUpdateMainOrderFromOrderData());
    }

    @Override
    public void orderRequestFailed(String errorMsg) {
        // Failure is recorded and shown through AccountInfo.post; it stays in effect across resume
        // because onResumeGuarded reapplies it.
        AccountInfo.post(() -> {
            m_subscribeState = SubscribeState.FAILED;
            applyFailStateIfNeeded();
        });
    }

    @Override
    public void updateFromRecord(final OrderRecord rec) {
        // The chart, when present, is refreshed from the record before the order fields are
        // redrawn.
        AccountInfo.post(() -> {
            final ChartController adapter = m_chartAdapter;
            if (adapter != null) {
                adapter.setChartParams(rec);
            }
            localUpdateMainOrderFromOrderData();
        });
    }

    @Override
    public long orderId() {
        // Long.MAX_VALUE until the first resume or when the arguments lack an order id.
        return m_orderId;
    }

    @Override
    public boolean cancelIsAllowed() {
        PostTradeExperienceSubscription subscription = getSubscription();
        // Cancel is offered to the controller only when a subscription exists and reports the
        // order as cancellable.
        return subscription != null && subscription.isCancellable();
    }

    @Override
    public void cancelStarted() {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            // Once a cancel starts, the subscription is closed.
            subscription.close();
        }
    }

    @Override
    public CancelOrderProcessor cancelOrderProcessor() {
        // The subscription itself serves as the CancelOrderProcessor; this is null when the
        // fragment has no host.
        return getSubscription();
    }

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        // No dismiss listener is given to the cancel dialog.
        return null;
    }

    @Override
    public Runnable negativeCalBack() {
        // No callback is given for the negative choice.
        return null;
    }
}
