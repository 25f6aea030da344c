/*
 * Shows a contract's quote in an order-entry header: last, bid and ask prices plus the change and
 * change percent, colored by sign and by whether the symbol's market data is frozen. The
 * constructor looks up every view once, caches the theme colors, wires one refresh listener to
 * three views and applies snapshot visibility. In snapshot mode the streaming container is hidden
 * and a snapshot panel with exchange and time is shown instead; enableSnapshot can turn snapshot
 * on, but nothing turns it off. In snapshot mode, whether refresh is allowed comes from the nested
 * ColorTransition through requestSnapshot, which is handed a runnable that re-runs
 * updateRefreshEnabled on the UI thread.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.ViewAnimation;
import atws.shared.util.ViewUtils;
import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OrderRecord;
import utils.AppLog;

public class PriceHeader {

    /**
     * Record whose key is used to fetch the current quote from Control; when null, the snapshot
     * refresh checks are skipped.
     */
    private final OrderRecord contract;
    /**
     * Animates the bid and ask text colors and, in snapshot mode, answers whether refresh is
     * allowed.
     */
    private final ColorTransition priceColorizer;
    private final Activity activity;
    //displays in header
    private final View mdContainer;
    private final TextView lastPriceView;
    private final TextView changePriceView;
    private final TextView changePercentView;
    private final TextView bidPriceView;
    private final TextView askPriceView;

    private final View refreshIcon;
    private final View detailsIcon;
    private final View selectHeader;

    private final View snapshotTimeView;
    private final TextView exchangeTextView;
    private final TextView timeTextView;
    private final View snapshotPricePanel;

    /**
     * After construction this only goes from false to true, through enableSnapshot.
     */
    private boolean snapshot;

    /**
     * Captured from the layout before any quote recolors the view; it is the default passed to
     * getPriceTextColor.
     */
    private final int lastPriceColor;
    private final int transparentBlack;

    private final int naColor;
    private final int frozenUpColor;
    private final int frozenDownColor;
    private final int negativeColor;
    private final int positiveColor;

    public PriceHeader(Activity ctx, View panelView, View.OnClickListener onRefreshListener, boolean snapshot, OrderRecord contract) {
        activity = ctx;
        this.contract = contract;
        this.snapshot = snapshot;

        selectHeader = panelView.findViewById(R.id.chart_price_select_header);
        lastPriceView = (TextView) panelView.findViewById(R.id.last_price);
        changePriceView = (TextView) panelView.findViewById(R.id.change_price);
        changePercentView = (TextView) panelView.findViewById(R.id.change_percent);
        bidPriceView = (TextView) panelView.findViewById(R.id.bid_price);
        askPriceView = (TextView) panelView.findViewById(R.id.ask_price);

        refreshIcon = panelView.findViewById(R.id.refreshIcon);
        detailsIcon = panelView.findViewById(R.id.details_icon);

        snapshotTimeView = panelView.findViewById(R.id.snapshotExchangesTimeS);
        // This text button is needed only for its click listener, so it is not kept as a field.
        View refreshSnapshotTextButton = panelView.findViewById(R.id.snapshot_refresh_text);

        priceColorizer = new ColorTransition(panelView, bidPriceView, askPriceView);

        mdContainer = panelView.findViewById(R.id.md_container);

        exchangeTextView = (TextView) panelView.findViewById(R.id.exchange_text);
        timeTextView = (TextView) panelView.findViewById(R.id.time_text);
        snapshotPricePanel = panelView.findViewById(R.id.price_panel_snapshot_data);

        lastPriceColor = lastPriceView.getCurrentTextColor();
        transparentBlack = ResourceStrings.getColor(R.color.transparent_black);
        naColor = ViewUtils.getThemeColor(ctx, R.attr.na_color);
        frozenUpColor = ViewUtils.getThemeColor(ctx, R.attr.frozen_up);
        frozenDownColor = ViewUtils.getThemeColor(ctx, R.attr.frozen_down);
        negativeColor = ViewUtils.getThemeColor(ctx, R.attr.negative);
        positiveColor = ViewUtils.getThemeColor(ctx, R.attr.positive);

        refreshIcon.setOnClickListener(onRefreshListener);
        detailsIcon.setOnClickListener(onRefreshListener);
        refreshSnapshotTextButton.setOnClickListener(onRefreshListener);
        // Must run after mdContainer, snapshotPricePanel and snapshotTimeView are assigned, since
        // it toggles them.
        applySnapshotVisibility();
    }

    private void applySnapshotVisibility() {
        ViewUtils.setVisible(mdContainer, !snapshot);
        ViewUtils.setVisible(snapshotPricePanel, snapshot);
        ViewUtils.setVisible(snapshotTimeView, snapshot);
    }

    public void showQuote(OrderRecord msg) {
        int priceColor;
        // One price state, derived from the message and its status, picks both the background and
        // the text color of the last price.
        int priceType = ViewUtils.getPriceState(msg, msg.getStatus(), false);
        lastPriceView.setBackgroundColor(ViewUtils.getPriceBackground(priceType, transparentBlack, true, lastPriceView.getContext()));
        lastPriceView.setTextColor(ViewUtils.getPriceTextColor(priceType, lastPriceColor, true, lastPriceView.getContext()));

        int precision = msg.getPrecision();
        // Each price is first rounded to the message's precision and then formatted with the same
        // digit count.
        lastPriceView.setText(formatValue(precision, msg.getLastPrice()));
        bidPriceView.setText(formatValue(precision, msg.getBidPrice()));
        askPriceView.setText(formatValue(precision, msg.getAskPrice()));

        // When the symbol's data is frozen, the frozen up and down colors replace the normal ones.
        boolean isDelayed = MarketDataUtils.isFrozen(msg.getSymbol());
        String change = msg.getChange();
        // An unavailable change gets naColor, a negative change gets the down color, and anything
        // else gets the up color; for example "-0.25" gives negativeColor on live data and
        // frozenDownColor on frozen data.
        if (ViewUtils.isNotAvailable(change)) {
            priceColor = naColor;
        } else if (ViewUtils.isNegative(change)) {
            priceColor = isDelayed ? frozenDownColor : negativeColor;
        } else {
            priceColor = isDelayed ? frozenUpColor : positiveColor;
        }
        ViewUtils.setColoredText(ViewUtils.formatPrice(change, precision), changePriceView, priceColor);
        // The percent reuses the change's color, so both texts always match.
        ViewUtils.setColoredText(AppLog.toDisplayText(msg.getChangePercent()), changePercentView, priceColor);

        updateIconVisibility(msg);
        // Only the exchange text is shown or hidden here; in snapshot mode showExchangeAndTime
        // fills in both the exchange and the time.
        if (snapshot) {
            exchangeTextView.setVisibility(View.VISIBLE);
            ViewUtils.showExchangeAndTime(activity, exchangeTextView, timeTextView, msg);
        } else {
            exchangeTextView.setVisibility(View.GONE);
        }
        selectHeader.requestLayout();
    }

    private CharSequence formatValue(int priceDigits, String value) {
        return ViewUtils.formatPrice(ViewUtils.applyPrecision(priceDigits, value), priceDigits);
    }

    private void updateIconVisibility(OrderRecord contract) {
        // When this global setting is off, both icons are hidden whatever the mode.
        boolean iconsVisible = Control.getInstance().getReadOnlyState().showQuoteIcons();
        boolean refreshVisible = false;
        boolean detailsVisible = false;
        boolean checkRefresh = false;
        if (iconsVisible) {
            String symbol = contract.getSymbol();
            // In snapshot mode refresh is enabled here outright; otherwise the symbol must be null
            // or at least two characters and canRefresh must agree, so a live symbol "A" is
            // refused without asking canRefresh.
            boolean refreshEnabled = snapshot || (symbol == null || symbol.length() >= 2) && MarketDataUtils.canRefresh(symbol);
            detailsVisible = !snapshot && MarketDataUtils.hasDetails(symbol);
            // The refresh icon appears only outside snapshot mode; in snapshot mode checkRefresh
            // triggers the quote check below instead.
            refreshVisible = refreshEnabled && !snapshot;
            checkRefresh = refreshEnabled && snapshot;
        }
        ViewUtils.setVisible(refreshIcon, refreshVisible);
        ViewUtils.setVisible(detailsIcon, detailsVisible);

        // in snapshot mode the refresh availability depends on the current quote
        if (checkRefresh && this.contract != null) {
            // The result is discarded; the call is made only to hand the current quote and
            // refreshRunnable to requestSnapshot.
            isRefreshAllowed(currentQuote());
        }
    }

    /**
     * Runs the update through the activity's UI thread, so callers such as refreshRunnable need
     * not be on it; without an activity it does nothing.
     */
    public void updateRefreshEnabled() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Outside snapshot mode, or without a contract, the icon is enabled; otherwise
                    // requestSnapshot on the current quote decides.
                    refreshIcon.setEnabled(snapshot && contract != null ? isRefreshAllowed(currentQuote()) : true);
                }
            });
        }
    }

    /**
     * Needs a non-null contract; both callers check for that before calling.
     */
    private OrderRecord currentQuote() {
        return Control.getInstance().getContractDetails(contract.getKey());
    }

    private boolean isRefreshAllowed(OrderRecord msg) {
        return snapshot ? priceColorizer.requestSnapshot(msg, refreshRunnable) : true;
    }

    /**
     * Given to requestSnapshot as its callback, so that it can trigger a new evaluation of the
     * refresh icon.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            updateRefreshEnabled();
        }
    };

    /**
     * Over the container view, blends the bid text from buy blue and the ask text from sell red
     * toward the secondary text color.
     */
    private static class ColorTransition extends ViewAnimation {

        private final TextView bidView;
        private final TextView askView;
        private final int buyColor;
        private final int sellColor;
        private final int secondaryColor;

        ColorTransition(View container, TextView bidView, TextView askView) {
            super(container);
            this.bidView = bidView;
            this.askView = askView;
            this.buyColor = ViewUtils.getViewThemeColor(container, R.attr.buy_blue_100);
            this.sellColor = ViewUtils.getViewThemeColor(container, R.attr.common_red_100);
            this.secondaryColor = ViewUtils.getViewThemeColor(container, R.attr.secondary_text);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // interpolatedTime 0 gives the pure buy or sell color, 1 gives the secondary color and
            // 0.5 an even mix of the two.
            int buy = ColorUtils.blendARGB(buyColor, secondaryColor, interpolatedTime);
            int sell = ColorUtils.blendARGB(sellColor, secondaryColor, interpolatedTime);

            bidView.setTextColor(buy);
            askView.setTextColor(sell);
        }

        @Override
        protected void applyFinalColors() {
            // Jumps to the end state, leaving both prices in the secondary text color.
            applyTransformation(1f, null);
        }

    }

    /**
     * Fades only the snapshot exchange-time view; the other header views keep their alpha.
     */
    public void setHeaderAlpha(float alpha) {
        snapshotTimeView.setAlpha(alpha);
    }

    /**
     * One-way switch: when snapshot mode is already on, this does nothing.
     */
    public void enableSnapshot() {
        if (!snapshot) {
            snapshot = true;
            applySnapshotVisibility();
        }
    }
}
