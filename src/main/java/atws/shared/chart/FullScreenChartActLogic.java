/*
 * Drives a full-screen chart screen: it binds to a FullScreenChartHost, builds the chart
 * controller, fills a price header and creates its dialogs. attachHost must run first, because it
 * stores the host that getBaseActivity, createDialog and the chart callbacks read, and it creates
 * the HeaderViews that setParams updates. The chart controller reports data readiness back to the
 * host, turns touches on trader lines into order edits, and stops order listening when settings
 * change. Chart state is saved into and restored from the bundle held by the activity's chart
 * subscription, and header updates are posted to the UI thread.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.TimeZone;

import atws.shared.AppResources;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.model.OrderModel;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;
import app.chart.ChartTask;
import columns.ColumnIds;
import columns.ColumnSpec;
import utils.AppLog;
import contract.ContractInfo2;
import app.control.Control;
import control.ExchangeRules;
import app.control.OrderRecord;
import control.OrderSide;
import app.orders.Order;

public class FullScreenChartActLogic extends ChartHost {
    /**
     * Created in attachHost and null before it, so setParams would fail if called earlier.
     */
    private HeaderViews headerViews;
    private int negativeColor;
    private int positiveColor;
    private FullScreenChartHost host;
    private int naColor;
    private int frozenUpColor;
    private int frozenDownColor;
    private ChartSubscriptionProvider subscription;
    /**
     * Columns for a newly created order model when the provider has none: last, change, change
     * percent and market data type.
     */
    private static final ColumnSpec defaultStyle;

    static {
        defaultStyle = new ColumnSpec(
                ColumnIds.LAST,
                ColumnIds.CHANGE,
                ColumnIds.CHANGE_PERCENT,
                ColumnIds.MARKET_DATA_TYPE
        );
    }

    @Override
    protected ChartSubscription getBaseActivity() {
        // Reads through the host, so attachHost must have run first.
        return host.getISubscription().getActivityBase();
    }

    public void attachHost(FullScreenChartHost host, final View root) {
        this.host = host;
        Activity activity = host.getActivity();
        // The returned contract info supplies the symbol and exchange shown in the header.
        ContractInfo2 contractInfo = init(activity, root);

        // Colors are resolved once here against the activity and reused on every header update.
        negativeColor = ViewUtils.resolveColor(activity, AppResources.ChartColorKeys.negative);
        positiveColor = ViewUtils.resolveColor(activity, AppResources.ChartColorKeys.positive);
        naColor = ViewUtils.resolveColor(activity, AppResources.ChartColorKeys.na_color);
        frozenUpColor = ViewUtils.resolveColor(activity, AppResources.ChartColorKeys.frozen_up);
        frozenDownColor = ViewUtils.resolveColor(activity, AppResources.ChartColorKeys.frozen_down);
        headerViews = new HeaderViews(activity, contractInfo);

        this.subscription = host.getISubscription();

        // An existing order model is kept; otherwise a new one is built with the default columns
        // and handed to the provider.
        if (subscription.getChartSubscription() == null) {
            OrderModel chartSubscription = new OrderModel(this.host, defaultStyle);
            subscription.setChartSubscription(chartSubscription);
        }
        // Dereferences the chart at once, so init must have produced one. The header then receives
        // the chart's detail toggles and price values.
        getChart().getChartView().balloonListener(headerViews);
    }

    /**
     * Static and independent of the id: any ChartSettingsDialog is refreshed each time it is about
     * to be shown.
     */
    public static void prepareDialog(int id, Dialog dialog) {
        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog) dialog).refresh();
        }
    }

    public Dialog createDialog(int id, Bundle args) {
        Activity activity = host.getActivity();

        // Id 40 yields the settings dialog only when a chart exists; otherwise the break leads to
        // null. Id 86 delegates to StudyPeriodHelper with the given args, and any other id returns
        // null.
        switch (id) {
            case 40:
                if (getChart() != null) {
                    ChartSettingsDialog dialog = new ChartSettingsDialog(
                            activity,
                            getChart(),
                            getParams(),
                            subscription.getHost(),
                            host.darkTheme()
                    );
                    dialog.setOwnerActivity(activity);
                    return dialog;
                }
                break;
            case 86:
                return StudyPeriodHelper.createSubscriptionDialog(args, activity);
        }
        return null;
    }

    @Override
    public void setParams(OrderRecord r) {
        // Base handling runs first, then the header is refreshed from the same record.
        super.setParams(r);
        headerViews.updateHeader(r);
    }

    @Override
    protected ChartController createChart(ViewGroup chartParent) {
        // Builds the controller in chart-trader mode as an anonymous subclass that hooks data,
        // touch and settings events.
        final ChartSubscription baseActivity = getBaseActivity();

        Activity activity = host.getActivity();
        ChartController chartController = new ChartController(
                activity,
                chartParent,
                true,
                baseActivity,
                ChartView.ChartMode.chartTrader,
                getParams()
        ) {
            @Override
            public void onDataUpdate(ChartTask task, ChartDataSnapshot paintable) {
                super.onDataUpdate(task, paintable);

                boolean isReady = paintable.canPaint();
                String status = paintable.getMessage();

                // Notifies the host when the snapshot can paint, or when a non-null status does
                // not contain "loading". For example, a status of "loading data" with nothing to
                // paint stays silent, while any other status text notifies. A null status without
                // paintable data also stays silent. The check is case-sensitive.
                if (isReady || (status != null && !status.contains("loading"))) {
                    // notify the host once the chart is ready or no longer loading
                    host.baseNotifyOnData();
                }
            }


            @Override
            public void onChartTouch(ChartTraderLine touchEvent, MotionEvent motionEvent) {
                ChartView v = getChartView();

                // Hands the touched trader line, the motion event and the chart view to
                // ChartLineSelector; the callbacks supply the host activity as context and open
                // the order editor.
                ChartLineSelector.handleChartLineSelect(
                        new ChartLineSelector.ChartLineActions() {
                            @Override
                            public Context getContext() {
                                return host.getActivity();
                            }

                            @Override
                            public void submitOrder(Double price, Order order, Long orderId, OrderSide newOrderSide) {
                                // Details of the requested order change are logged only when chart
                                // trader debugging is on.
                                if (ChartTraderModel.isDebugEnabled()) {
                                    AppLog.debug("FullScreenChartActLogic.openOrderEditActivity: price=" + price + "; orderId=" + orderId + "; orderRecord="
                                            + order + "; newOrderSide=" + newOrderSide);
                                }
                                host.openOrderEditActivity(price, order, newOrderSide);
                            }
                        },
                        touchEvent, motionEvent,
                        v
                );
            }

            @Override
            public void onSettingsChanged() {
                // Stop listening to order updates on settings change.
                ChartSubscription bActivity = getBaseActivity();
                // The base activity may be null here, in which case nothing is stopped.
                if (bActivity != null) {
                    bActivity.stopOrderListening();
                }
            }
        };

        // A click on the chart finishes the activity through closeActivity, which subclasses can
        // override.
        chartController.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        return chartController;
    }

    protected void closeActivity() {
        host.getActivity().finish();
    }

    /**
     * Posts work to the activity's UI thread so header updates may be triggered from other
     * threads.
     */
    private void runOnUiThread(Runnable r) {
        host.getActivity().runOnUiThread(r);
    }

    /**
     * Writes the chart state into the bundle held by the chart subscription, the same bundle
     * restoreState reads. Without a chart it only logs a warning.
     */
    public void saveState() {
        ChartController c = getChart();
        if (c != null) {
            final ChartSubscription activityBase = getBaseActivity();

            Bundle bundle = activityBase.getChartBundle();
            c.saveState(bundle);
        } else {
            AppLog.warn("FullScreenChartActLogic.saveState() no chart adapter");
        }
    }

    public void restoreState() {
        final ChartSubscription baseActivity = getBaseActivity();
        // The bundle is read before checking for a chart; with no chart an error is logged and
        // nothing is restored.
        Bundle bundle = baseActivity.getChartBundle();

        ChartController chart = getChart();
        if (chart != null) {
            chart.restoreState(bundle);
        } else {
            AppLog.error("restoreState: no chartAdapter to restore");
        }
    }

    /**
     * Header above the chart with two modes. Summary mode shows last price, change, change percent
     * and market data availability; details mode shows price, time and time zone. The chart
     * switches modes and pushes values through the HeaderListener methods.
     */
    public class HeaderViews implements ChartView.HeaderListener {
        private final TextView changePriceView;
        private final TextView changePercentView;
        private final TextView mdAvailabilityView;
        private final View refreshIcon;
        private final View detailsIcon;
        private final View headerLayout;
        private final View mdContainer;
        private final TextView priceView;
        private final TextView timeView;
        private final TextView timeZoneView;
        /**
         * Default background and text color handed to the price-state color lookups for the last
         * price.
         */
        private final int transparentBackground;
        private final int lastPriceColor;
        private final TextView lastPriceView;

        private HeaderViews(Activity activity, ContractInfo2 contractInfo) {
            // Views are looked up in the activity window, so the layout containing all these ids
            // must already be set.
            Window w = activity.getWindow();
            TextView symbolView = (TextView) w.findViewById(AppResources.IdRes.symbol);
            lastPriceView = (TextView) w.findViewById(AppResources.IdRes.last_price);

            ViewUtils.setLabel(lastPriceView, AppResources.StringKey.LAST_PRICE, "LAST_PRICE");
            // Captures the layout's text color before any update changes it, so it can serve as
            // the default later.
            lastPriceColor = lastPriceView.getCurrentTextColor();
            transparentBackground = ResourceStrings.getColor(AppResources.ColorIds.transparent_black);

            changePriceView = (TextView) w.findViewById(AppResources.IdRes.change_price);

            ViewUtils.setLabel(changePriceView, AppResources.StringKey.CHANGE_PRICE_FULL, "CHANGE_PRICE");

            changePercentView = (TextView) w.findViewById(AppResources.IdRes.change_percent);

            ViewUtils.setLabel(changePercentView, AppResources.StringKey.CHANGE_PERCENT, "CHANGE_PERCENT");

            mdAvailabilityView = (TextView) w.findViewById(AppResources.IdRes.md_availability);

            ViewUtils.setLabel(mdAvailabilityView, AppResources.StringKey.MD_AVAILABILITY, "MD_AVAILABILITY");

            headerLayout = w.findViewById(AppResources.IdRes.window_header_layout);

            ViewUtils.setLabel(headerLayout, null, "WINDOW_HEADER_LAYOUT");

            mdContainer = headerLayout.findViewById(AppResources.IdRes.md_container);

            priceView = (TextView) w.findViewById(AppResources.IdRes.price);

            ViewUtils.setLabel(priceView, AppResources.StringKey.PRICE, "PRICE");

            timeView = (TextView) w.findViewById(AppResources.IdRes.time);


            ViewUtils.setLabel(timeView, AppResources.StringKey.TIME, "TIME");

            timeZoneView = (TextView) w.findViewById(AppResources.IdRes.time_zone);
            ViewUtils.setLabel(timeZoneView, AppResources.StringKey.TIME_ZONE, "TIME_ZONE");

            refreshIcon = w.findViewById(AppResources.IdRes.refresh_icon);
            detailsIcon = w.findViewById(AppResources.IdRes.details_icon);

            // One listener serves both icons, and onIconClick does the same thing whichever was
            // tapped.
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIconClick(v);
                }
            };

            refreshIcon.setOnClickListener(l);
            detailsIcon.setOnClickListener(l);

            String symbol = contractInfo.getSymbol();

            symbolView.setText(ViewUtils.formatSymbol(symbol));
            ViewUtils.setLabel(symbolView, symbol, "SYMBOL");

            TextView exchangeView = (TextView) w.findViewById(AppResources.IdRes.exchange_label);
            String exchange = contractInfo.exchange();
            exchangeView.setText(exchange);

            ViewUtils.setLabel(exchangeView, exchange, "EXCHANGE");

            // Starts in summary mode with empty values. The time zone shows the default zone's
            // short standard-time name, since daylight is passed as false.
            setDetailsVisible(false);

            lastPriceView.setText("");
            changePriceView.setText("");
            changePercentView.setText("");
            mdAvailabilityView.setText("");

            priceView.setText("");
            timeView.setText("");
            timeZoneView.setText(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        }

        /**
         * Both icons open the same snapshot dialog for the current chart record.
         */
        private void onIconClick(View v) {
            SnapshotDialog.showForRecord(host.getActivity(), getParams());
        }

        /**
         * Details views and summary views are always shown in opposite states.
         */
        private void setDetailsVisible(boolean isDetails) {
            ViewUtils.setVisible((View) priceView, isDetails);
            ViewUtils.setVisible((View) timeView, isDetails);
            ViewUtils.setVisible((View) timeZoneView, isDetails);

            ViewUtils.setVisible((View) lastPriceView, !isDetails);
            ViewUtils.setVisible((View) changePriceView, !isDetails);
            ViewUtils.setVisible((View) changePercentView, !isDetails);
            ViewUtils.setVisible(mdContainer, !isDetails);
        }

        public void updateHeader(final OrderRecord a) {
            // The record is read when the runnable runs, not when updateHeader is called, so any
            // change made before the post runs is what gets shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // One price-state key drives both the background and text color of the last
                    // price, with the captured defaults as fallbacks.
                    final int colorKey = ViewUtils.getPriceState(a, a.getStatus(), false);
                    lastPriceView.setBackgroundColor(ViewUtils.getPriceBackground(colorKey, transparentBackground, true, lastPriceView.getContext()));
                    lastPriceView.setTextColor(ViewUtils.getPriceTextColor(colorKey, lastPriceColor, true, lastPriceView.getContext()));

                    int precision = a.getPrecision();

                    // The record's precision is used to adjust and format the last price, and
                    // later to format the change.
                    lastPriceView.setText(ViewUtils.formatPrice(ViewUtils.applyPrecision(precision, a.getLastPrice()), precision));

                    // last change
                    final String change = a.getChange();
                    String exch = a.getExchange();

                    final boolean isFractional = ExchangeRules.isFractionalExchange(exch);
                    // set color
                    int changeColor;
                    // No change gets naColor, a falling price the down colors and anything else
                    // the up colors. Fractional exchanges use the frozen variants of both.
                    if (ViewUtils.isNotAvailable(change)) {
                        changeColor = naColor;
                    } else if (ViewUtils.isNegative(change)) {
                        if (isFractional) {
                            changeColor = frozenDownColor;
                        } else {
                            changeColor = negativeColor;
                        }
                    } else if (isFractional) {
                        changeColor = frozenUpColor;
                    } else {
                        changeColor = positiveColor;
                    }

                    ViewUtils.setColoredText(ViewUtils.formatPrice(change, precision), changePriceView, changeColor);

                    // changeStr is reused for two texts: percent and availability.
                    String changeStr = a.getChangePercent();

                    // Parentheses are added only to a non-empty percent: for example "1.5%"
                    // becomes "(1.5%)".
                    if (AppLog.isNotEmpty(changeStr)) {
                        changeStr = '(' + changeStr + ')';
                    }
                    ViewUtils.setColoredText(changeStr, changePercentView, changeColor);

                    changeStr = ViewUtils.formatChange(a, true);

                    mdAvailabilityView.setText(changeStr);

                    // Icons appear only when snapshots are enabled. An exchange shorter than two
                    // characters hides both. Otherwise refresh wins over details when an exchange
                    // supports both, and a null exchange skips the length check and goes straight
                    // to the support checks.
                    if (Control.getInstance().getReadOnlyState().isSnapshotEnabled()) {
                        if (exch != null && exch.length() < 2) {
                            refreshIcon.setVisibility(View.GONE);
                            detailsIcon.setVisibility(View.GONE);
                        } else if (ExchangeRules.supportsRefresh(exch)) {
                            refreshIcon.setVisibility(View.VISIBLE);
                            detailsIcon.setVisibility(View.GONE);
                        } else if (ExchangeRules.supportsDetails(exch)) {
                            refreshIcon.setVisibility(View.GONE);
                            detailsIcon.setVisibility(View.VISIBLE);
                        } else {
                            refreshIcon.setVisibility(View.GONE);
                            detailsIcon.setVisibility(View.GONE);
                        }
                    } else {
                        refreshIcon.setVisibility(View.GONE);
                        detailsIcon.setVisibility(View.GONE);
                    }
                    // Relayout, because icon and text visibility or sizes may have changed.
                    headerLayout.requestLayout();
                }
            });
        }

        /**
         * HeaderListener entry that also relayouts after switching modes.
         */
        @Override
        public void setDetailsVisible2(boolean isDetails) {
            setDetailsVisible(isDetails);
            headerLayout.requestLayout();
        }

        @Override
        public void setPriceText(ChartPaintable.Value value) {
            // Fills the details-mode price, formatted by AppLog.format, and the time text from the
            // chart value.
            priceView.setText(AppLog.format(value.getPrice()));
            timeView.setText(value.getTime());
        }
    }
}
