/*
 * Fragment that shows a price-select chart next to order entry and writes prices from dragged
 * chart trader lines into the host activity, which serves as the ChartTraderPanel. Order-entry
 * changes arrive through onOeChange, which decides whether chart trading applies, sets up the
 * price-type selector and forwards the data to the ChartTraderModel. Line touches come back
 * through the model listener to onChartTraderChange, which copies price-line values to the panel.
 * The m_inOeChange flag blocks that path during a forward, and applyAlpha tracks whether the slide
 * panel is fully visible, which gates price writes.
 */
package atws.activity.orders;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.ChartSubscription.ChartPaintCallbackProvider;
import atws.shared.activity.order.OrderEntryDataHolder;
import atws.shared.activity.order.PriceHeader;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.chart.ChartController;
import atws.shared.chart.ChartEventListener;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartTraderModel.ChartTraderLineListener;
import atws.shared.chart.ChartTraderPanel;
import atws.shared.chart.ChartView;
import atws.shared.chart.OrderPriceType;
import atws.shared.chart.PriceLineType;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.ViewUtils;

import utils.AppLog;

import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OrderRecord;

import java.util.List;

import contract.ContractInfo;

import app.orders.ContractOrder;
import orders.OrderType;

public class ChartPriceSelectFragment<PA extends BaseActivity> extends BaseFragment<LiveOrdersChartPage<PA>> implements ChartPaintCallbackProvider {
    /**
     * Created in onCreateViewGuarded and destroyed and nulled in onDestroyGuarded. Layout
     * callbacks and updateChartSize check it for null because they can run after destruction.
     */
    private ChartController m_chartAdapter;
    private PriceHeader m_headerAdapter;
    private ViewGroup m_chartHolder;
    private ChartSettingsDialog m_chartSettingsDialog;
    /**
     * Filled either by setSubscription or lazily by getSubscription, which then returns it on
     * every later call.
     */
    private LiveOrdersChartPage<PA> m_subscription;

    private ChartPriceSelectFragment<PA>.PriceTypeSelectorHolder m_priceTypeSelectorHolder;
    /**
     * True only while onOeChange forwards data to the model. While it is set, onChartTraderChange
     * returns at once, so line events raised by that forward are not written back to the panel.
     */
    private boolean m_inOeChange;
    /**
     * Created in onCreateGuarded and bound to that thread's looper. It posts the deferred chart
     * size update after an order-entry change.
     */
    private Handler m_handler;
    private OrderRecord m_record;
    /**
     * Set by applyAlpha and true only when the selector alpha is exactly 1. Line prices are pushed
     * to the panel only while it is true.
     */
    private boolean m_isSlidePanelPriceSelectorVisible;
    /**
     * Result of the most recent support check in onOeChange. onChartTraderChange ignores all lines
     * while it is false.
     */
    private boolean m_isChartTraderSupported;

    private ChartSubscription<PA> getChartSubscription() {
        return getSubscription().getChart();
    }

    private ChartTraderModel getChartTraderModel() {
        return getChartSubscription().getChartView();
    }

    /**
     * Runs onChartTraderChange on the UI thread and drops the event when the fragment has no
     * activity. It is registered in onResumeGuarded and removed in onPause.
     */
    private ChartTraderLineListener m_chartTraderListener = new ChartTraderLineListener() {
        @Override
        public void onLineTouch(ChartTraderLine chartTraderLine, MotionEvent eventType) {
            FragmentActivity a = getActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onChartTraderChange();
                    }
                });
            }
        }
    };

    @Override
    public Dialog onCreateDialog(int type, final Bundle data) {
        // 40 is the chart settings dialog
        if (type == 40 && m_chartAdapter != null) {
            FragmentActivity activity = getActivity();
            boolean isTablet = ViewUtils.isTablet();
            // The dialog is kept in a field so hideChartSettingsDialog can dismiss it later.
            m_chartSettingsDialog = new ChartSettingsDialog(activity, m_chartAdapter, m_record, m_subscription, isTablet);
            m_chartSettingsDialog.setOwnerActivity(activity);
            return m_chartSettingsDialog;
        }
        return super.onCreateDialog(type, data);
    }

    public void hideChartSettingsDialog() {
        if (m_chartSettingsDialog != null && m_chartSettingsDialog.isShowing()) {
            m_chartSettingsDialog.dismiss();
        }
    }

    /**
     * The host activity must implement ChartTraderPanel, otherwise the cast throws. A detached
     * fragment yields null, which callers check.
     */
    private ChartTraderPanel getPriceSelectProvider() {
        return (ChartTraderPanel) getActivity();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        if (ChartTraderModel.isDebugEnabled()) {
            AppLog.debug("ChartPriceSelectFragment.onCreateGuarded()");
        }
        // The record comes from the launching intent and feeds the chart, the header, the frozen
        // check and the support check.
        ActivityExtras extras = ActivityExtras.fromIntent(getActivity().getIntent());
        m_record = extras.record();
        m_handler = new Handler();
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, final ViewGroup container, Bundle args) {
        if (ChartTraderModel.isDebugEnabled()) {
            AppLog.debug("ChartPriceSelectFragment.onCreateViewGuarded()");
        }
        View fragmentView = inflater.inflate(R.layout.chart_price_select, container, false);
        m_chartHolder = (ViewGroup) fragmentView.findViewById(R.id.full_screen_chart);
        m_chartAdapter = new ChartController(getActivity(), m_chartHolder, true, getChartSubscription(), ChartView.ChartMode.priceSelect, m_record);
        View chartView = m_chartAdapter.getView();
        m_chartHolder.addView(chartView);
        // Waits for the first layout so the holder has a real size. The listener removes itself
        // first, so it acts only once.
        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                m_chartHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The fragment may already have been destroyed before the first layout arrives.
                if (m_chartAdapter == null) {
                    return;
                }
                m_chartHolder.requestLayout();

                // Posted so the chart refresh and the size update run after the layout pass
                // requested just above.
                m_chartHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        getChartSubscription().refreshChart();
                        updateChartSize();
                    }
                });
            }
        });

        View headerView = fragmentView.findViewById(R.id.chart_price_select_header);
        // the header names the contract, by its symbol, above its prices
        ((android.widget.TextView) headerView.findViewById(R.id.symbol)).setText(ActivityExtras.fromIntent(getActivity().getIntent()).getContract().getSymbol());

        // Frozen is computed once, when the view is created. On a header click with frozen data,
        // an OrderEditActivity host is asked for a snapshot and the chart is reset if it returns
        // true. Otherwise a snapshot dialog opens for the record.
        final boolean frozen = MarketDataUtils.isFrozen(m_record.getConid());
        m_headerAdapter = new PriceHeader(getActivity(), headerView, new View.OnClickListener() {
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (frozen) {
                    if (activity instanceof OrderEditActivity && ((OrderEditActivity)activity).requestSnapshot()) {
                        refreshChart();
                    }
                } else {
                    SnapshotDialog.showForRecord(activity, m_record);
                }
            }
        }, frozen, m_record);

        m_priceTypeSelectorHolder = new PriceTypeSelectorHolder(fragmentView);
        View arrow = fragmentView.findViewById(R.id.arrow);

        // Mirrors the arrow horizontally in right-to-left layouts.
        if (ViewUtils.isRtl()) {
            arrow.setScaleX(-1);
        }
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPriceSelectProvider().closeRightPanel();
            }
        });

        return fragmentView;
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The whole fragment view is hidden while privacy mode is enabled.
        ViewUtils.setVisible(view, !atws.shared.persistent.PersistentSettings.instance.isPrivacyModeEnabled());
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // The line listener lives only between resume and pause. Resume also refreshes the
        // header's refresh state and restores chart state from the bundle held by the chart
        // subscription.
        getChartTraderModel().addListener(m_chartTraderListener);
        m_headerAdapter.updateRefreshEnabled();
        Bundle savedChartBundle = getChartSubscription().getChartBundle();
        m_chartAdapter.restoreState(savedChartBundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        getChartTraderModel().removeListener(m_chartTraderListener);
    }

    void updateChartSize() {
        if (m_chartAdapter == null) {
            return;
        }
        // Both dimensions are 0 before the first layout, which is why this is called from layout
        // and posted callbacks.
        int width = m_chartHolder.getWidth();
        int height = m_chartHolder.getHeight();
        m_chartAdapter.setSize(width, height);
    }

    public void setSubscription(LiveOrdersChartPage subscription) {
        m_subscription = subscription;
    }

    /**
     * Resolves lazily. It reads the order set index from the intent extra
     * "atws.contractdetails.index" (default -1) and builds request arguments with the
     * CHART_PRICE_SELECT key. It reuses a subscription located for those arguments, or else
     * creates one from the record. The result is cached in m_subscription.
     */
    @Override
    public LiveOrdersChartPage<PA> getSubscription() {
        if (m_subscription != null) {
            return m_subscription;
        }
        final Intent intent = getActivity().getIntent();
        int orderSetIdx = intent.getIntExtra("atws.contractdetails.index", -1);
        SubscriptionKey key = createSubscriptionKey();
        LiveOrdersChartPage.ChartRequestArgs args = new LiveOrdersChartPage.ChartRequestArgs(key, orderSetIdx);
        LiveOrdersChartPage s = (LiveOrdersChartPage) locateSubscription(args);
        if (s == null) {
            s = new LiveOrdersChartPage(m_record, args);
        }
        return (m_subscription = s);
    }

    @Override
    public SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.CHART_PRICE_SELECT;
    }

    @Override
    protected void onDestroyGuarded() {
        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    @Override
    public ChartEventListener getChartPaintCallback() {
        return m_chartAdapter;
    }

    /**
     * Returns before touching any state when the host panel is unavailable.
     */
    public void onOeChange(OrderEntryDataHolder data, Long changeCode, ContractOrder contractOrder) {
        ChartTraderPanel priceSelectProvider = getPriceSelectProvider();
        if (priceSelectProvider == null) {
            return;
        }

        boolean enabled = isChartTraderSupported(data);
        if (ChartTraderModel.isDebugEnabled()) {
            AppLog.debug("ChartPriceSelectFragment.onOeChange() isChartTraderSupported=" + enabled);
        }
        // Stored before anything else so later line events see whether chart trading applies to
        // the current order.
        m_isChartTraderSupported = enabled;
        if (enabled) {
            m_priceTypeSelectorHolder.setPriceTypes(data.getOrderType());
            rootView().requestLayout();

            // The flag brackets the forward so onChartTraderChange does nothing while it is set.
            // It is cleared right after the call returns.
            m_inOeChange = true;
            getChartTraderModel().onOeChange(data, changeCode, contractOrder);
            m_inOeChange = false;
            // The size update waits for a later message and runs only if the fragment is still
            // resumed, because the selector's visibility and the requested layout may change the
            // holder's size.
            m_handler.post(new Runnable() {
                public void run() {
                    if (isResumed()) {
                        updateChartSize();
                    }
                }
            });
        }
        // Runs for both outcomes, so the panel shows or hides chart trader to match the check, and
        // the chart view is repainted.
        priceSelectProvider.showChartTrader(enabled);
        if (m_chartAdapter != null) {
            m_chartAdapter.getChartView().invalidate();
        }
    }

    /**
     * True only when all of these hold: the order is editable, its order type has line types, the
     * contract is supported, the intent symbol does not match the combo key, and the view is not
     * simplified.
     */
    private boolean isChartTraderSupported(OrderEntryDataHolder data) {
        OrderType order = data.getOrderType();
        boolean orderTypeSupported = ChartTraderModel.hasLineTypes(order);
        boolean contractSupported = ChartTraderModel.isSupportedContract(m_record);
        final String symbol = ActivityExtras.fromIntent(getActivity().getIntent()).getSymbolText();
        boolean isBag = AppLog.matches(ContractInfo.COMBO.getKey(), symbol);
        // A new order is always editable. An existing order counts as editable only for a
        // marketable order type.
        boolean isEditable = data.isCurrentOrderNew() || data.isMarketableType(order);
        if (ChartTraderModel.isDebugEnabled()) {
            AppLog.debug("isChartTraderSupported() conidExch=" + m_record.getConidExchange() + "; orderTypeSupported=" + orderTypeSupported +
                "; contractSupported=" + contractSupported + "; editable=" + isEditable + "; isBagOrCloseSide=" + isBag);
        }
        return isEditable && orderTypeSupported && contractSupported && !isBag && !data.isSimplifiedView();
    }

    public void updateFromRecord(final OrderRecord record) {
        final FragmentActivity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_headerAdapter.showQuote(record);
                }
            });
        }
    }

    private void onChartTraderChange() {
        boolean logCall = ChartTraderModel.isDebugEnabled();
        if (logCall) {
            AppLog.debug("ChartPriceSelectFragment.onChartTraderChange() inOeChange=" + m_inOeChange);
        }
        // Guards run in order: forwarding in progress, chart trading unsupported, no price rule,
        // no panel. Each one ends the call without touching the lines.
        if (m_inOeChange) {
            return;
        }
        if (!m_isChartTraderSupported) {
            return;
        }

        if (getChartSubscription().getPriceRule() == null) {
            AppLog.error("onChartTraderChange() no priceRule - ignored");
            return;
        }

        List<ChartTraderLine> lines = getChartTraderModel().getLinesCopy();
        ChartTraderPanel priceSelectProvider = getPriceSelectProvider();
        if (logCall) {
            AppLog.debug(" lines=" + lines + "; priceSelectProvider=" + priceSelectProvider);
        }
        if (priceSelectProvider == null) {
            return;
        }

        for (ChartTraderLine line : lines) {
            if (logCall) {
                AppLog.debug("  line=" + line);
            }
            // Only price lines are considered; every other line type is skipped.
            if (line.getLineType() != PriceLineType.price) {
                continue;
            }
            // A disabled line counts as a guessed price, and its value is never written to the
            // panel.
            boolean isGuessPrice = line.isDisabled();

            OrderPriceType priceType = line.getType();
            if (logCall) {
                AppLog.debug("    priceType=" + priceType + "; isGuessPrice=" + isGuessPrice + "; m_isSlidePanelPriceSelectorVisible=" + m_isSlidePanelPriceSelectorVisible);
            }
            // Writes happen only while the slide panel selector is fully visible (alpha exactly 1)
            // and the line is not a guess.
            if (m_isSlidePanelPriceSelectorVisible && !isGuessPrice) {
                double priceIn = line.getEffectivePrice();
                // The line's effective price is normalized by the model before it is compared with
                // the panel price and before it is written.
                double linePrice = getChartTraderModel().normalizePrice(priceIn);
                if (logCall) {
                    AppLog.debug("     priceIn=" + priceIn + "; linePrice=" + linePrice);
                }

                Object currentPrice = priceSelectProvider.getCurrentPrice(priceType);
                if (logCall) {
                    AppLog.debug("     priceType=" + priceType + "; limitPrice=" + linePrice + "; currentPrice=" + currentPrice);
                }
                if (isDifferentPrice(linePrice, currentPrice)) {
                    priceSelectProvider.setPrice(priceType, linePrice);
                    // After a write, the subscription is set active only when the model has no
                    // parent order id.
                    if (getChartTraderModel().getParentOrderId() == null) {
                        m_subscription.setActive(true);
                    }
                }
            }
            // Focus highlighting runs for every price line, even when the visibility gate blocks
            // the price write.
            if (line.isFocused()) {
                m_priceTypeSelectorHolder.highlightPriceType(priceType);
            }

        }
    }

    /**
     * Uses exact double comparison, and a null current price counts as different. The panel price
     * must be a Double or null for the cast. Example: 10.5 against 10.5 gives false, so no write;
     * 10.5 against null gives true.
     */
    private static boolean isDifferentPrice(double limitPrice, Object currentPrice) {
        return currentPrice == null || ((Double) currentPrice).doubleValue() != limitPrice;
    }

    /**
     * Makes the chart, the selector and the header fully transparent, without changing the
     * visibility flag.
     */
    public void deleteAlpha() {
        m_chartHolder.setAlpha(0f);
        m_priceTypeSelectorHolder.setSelectorAlpha(0f);
        m_headerAdapter.setHeaderAlpha(0f);
    }

    /**
     * The chart fades only to half while the others fade fully. Input 0 gives chart 1, selector
     * and header 1, flag true. Input 0.5 gives chart 0.75, others 0.5, flag false. Input 1 gives
     * chart 0.5, others 0, flag false.
     */
    public void applyAlpha(float alpha) {
        m_chartHolder.setAlpha(1 - alpha / 2);
        alpha = 1 - alpha;
        m_priceTypeSelectorHolder.setSelectorAlpha(alpha);
        m_headerAdapter.setHeaderAlpha(alpha);

        m_isSlidePanelPriceSelectorVisible = alpha == 1;
        if (ChartTraderModel.isDebugEnabled()) {
            AppLog.info("ChartPriceSelectFragment.applyAlpha:" + alpha + "; m_isSlidePanelPriceSelectorVisible=" + m_isSlidePanelPriceSelectorVisible);
        }
    }

    public void updateSnapshotButton() {
        m_headerAdapter.updateRefreshEnabled();
    }

    /**
     * Two-button selector shown for order types with at least two chart price lines. Clicking a
     * button focuses the model line of that type, and onChartTraderChange highlights the button
     * whose type has the focused line.
     */
    private class PriceTypeSelectorHolder {
        private final View priceSelector;
        private final AdjustableTextView primaryPriceView;
        private final AdjustableTextView secondaryPriceView;

        private OrderPriceType primaryPriceType;
        private OrderPriceType secondaryPriceType;

        PriceTypeSelectorHolder(View fragmentView) {
            priceSelector = fragmentView.findViewById(R.id.price_selector);
            primaryPriceView = (AdjustableTextView) fragmentView.findViewById(R.id.primary_price);
            primaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getChartTraderModel().focusLineOfType(primaryPriceType);
                }
            });
            secondaryPriceView = (AdjustableTextView) fragmentView.findViewById(R.id.secondary_price);
            secondaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getChartTraderModel().focusLineOfType(secondaryPriceType);
                }
            });
        }

        private void highlightPrimary() {
            primaryPriceView.setSelected(true);
            secondaryPriceView.setSelected(false);
        }

        private void highlightSecondary() {
            primaryPriceView.setSelected(false);
            secondaryPriceView.setSelected(true);
        }

        /**
         * With fewer than two line types, the selector is hidden and both stored types become
         * null. Otherwise only the first two types are used. The selection resets to primary only
         * when the primary type changes, so refreshing the same order type keeps the user's
         * choice.
         */
        public void setPriceTypes(OrderType order) {
            List<OrderPriceType> chartTraderLinePriceTypes = ChartTraderModel.getLinePriceTypes(order);
            if (ChartTraderModel.isDebugEnabled()) {
                AppLog.debug(" chartTraderLinePriceTypes: " + chartTraderLinePriceTypes);
            }
            boolean twoPrices = chartTraderLinePriceTypes.size() > 1;
            OrderPriceType primaryPriceType = null;
            OrderPriceType secondaryPriceType = null;
            if (twoPrices) {
                primaryPriceType = chartTraderLinePriceTypes.get(0);
                secondaryPriceType = chartTraderLinePriceTypes.get(1);
                if (ChartTraderModel.isDebugEnabled()) {
                    AppLog.debug("  primaryPriceType: " + primaryPriceType + "; secondaryPriceType=" + secondaryPriceType);
                }
            }
            ViewUtils.setVisible(priceSelector, twoPrices);
            if (twoPrices) {
                String primaryPrice = primaryPriceType.getLabel();
                String secondaryPrice = secondaryPriceType.getLabel();
                primaryPriceView.setText(primaryPrice);
                secondaryPriceView.setText(secondaryPrice);
                if (this.primaryPriceType != primaryPriceType) {
                    primaryPriceView.setSelected(true);
                    secondaryPriceView.setSelected(false);
                }
            }
            this.primaryPriceType = primaryPriceType;
            this.secondaryPriceType = secondaryPriceType;
        }

        /**
         * Types are compared by identity. A type matching neither button leaves the current
         * selection as it is.
         */
        void highlightPriceType(OrderPriceType priceType) {
            if (primaryPriceType == priceType) {
                highlightPrimary();
            } else if (secondaryPriceType == priceType) {
                highlightSecondary();
            }
        }

        void setSelectorAlpha(float value) {
            priceSelector.setAlpha(value);
        }
    }

    /**
     * Uses the cached m_subscription that getSubscription or setSubscription fills, rather than
     * resolving it again.
     */
    public void refreshChart() {
        m_subscription.getChart().resetChart();
    }

    public void switchToSnapshotMode() {
        m_headerAdapter.enableSnapshot();
    }
}
