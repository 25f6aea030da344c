/*
 * Shows a dialog with a market-data snapshot for one contract, identified by a conid-exchange key
 * passed in a Bundle. The static show methods put that key, an optional legs position and a BBO
 * exchange into the Bundle and open dialog id 122 on the activity. The constructor inflates the
 * layout, looks up the contract through Control and wires the click handlers. onCreate then
 * requests data with the dialog itself as the ResultListener. Each onEvent result is stored as the
 * latest snapshot and copied into the views on the UI thread, while updateRefreshState switches
 * the refresh control between its refresh and loading labels.
 */
package atws.shared.activity.snapshot;

import android.app.Activity;
import android.os.Bundle;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import utils.AppLog;

import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringKey;
import atws.shared.app.ActivityDialog;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import java.util.Date;

import model.ActivityModel;
import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OrderRecord;
import app.control.ResultListener;

/**
 * Acts as its own ResultListener, so the snapshot requests made in onCreate and subscribe deliver
 * their results to onEvent.
 */
public class SnapshotDialog extends ActivityDialog implements ResultListener {

    /**
     * Labels and the timestamp pattern are resolved once, when the class is initialized, and every
     * dialog instance shares them.
     */
    private static final String lastExchLabel = ResourceStrings.getString(StringKey.LAST_EXCH);
    private static final String bidExchLabel = ResourceStrings.getString(StringKey.BID_EXCH);
    private static final String askExchLabel = ResourceStrings.getString(StringKey.ASK_EXCH);
    private static final String volumeLabel = ResourceStrings.getString(StringKey.VOLUME);
    private static final String avgVolLabel = ResourceStrings.getString(StringKey.AVG_VOL);
    private static final String highLabel = ResourceStrings.getString(StringKey.HIGH_LABEL_LONG);
    private static final String lowLabel = ResourceStrings.getString(StringKey.LOW_LABEL_LONG);
    private static final String ftwHighLabel = ResourceStrings.getString(StringKey.FTW_HIGH);
    private static final String ftwLowLabel = ResourceStrings.getString(StringKey.FTW_LOW);
    /**
     * Used as the String.format pattern in formatSnapshotTime, with the formatted time as its only
     * argument.
     */
    private static final String asOfDateFormat = ResourceStrings.getString(StringKey.AS_OF_DATE);
    private static final String refreshLabel = ResourceStrings.getString(StringKey.REFRESH);
    private static final String loadingLabel = ResourceStrings.getString(StringKey.LOADING_);

    /**
     * Key for every Control request and for the contract lookup; the constructor guarantees it is
     * non-empty.
     */
    private final String conidExchange;
    private final TextView timestampView;
    private final TextView lastPriceView;
    private final TextView lastSizeView;
    private final TextView lastXView;
    private final TextView changeView;
    private final TextView changePercentView;
    private final TextView bidSizeXPriceView;
    private final TextView askPriceXSizeView;
    /**
     * Contract found at construction; it supplies the symbol and the conid that decides
     * refreshability and builds the market-data request.
     */
    private final OrderRecord request;
    private final TextView lastExchangesView;
    private final TextView bidExchangesView;
    private final TextView askExchangesView;
    private final TextView leftValueView;
    private final TextView rightValueView;
    private final TextView highLeftValueView;
    private final TextView highRightValueView;
    private final TextView lowLeftValueView;
    private final TextView lowRightValueView;
    private final ViewGroup refreshView;
    private final TextView refreshTextView;

    private final Activity activity;
    /**
     * Starts with the bundle value and is replaced only by a non-empty BBO exchange from a later
     * result; it is passed to ExchangeLinkOpener.
     */
    private String bboExchange;
    /**
     * Latest result from onEvent; it stays null until the first result arrives, and the
     * exchange-row handlers do nothing while it is null.
     */
    private OrderRecord snapshot;

    public SnapshotDialog(Activity parentActivity, Bundle bundle) {
        super(parentActivity);
        activity = parentActivity;
        // Both checks fail before any view is inflated; show never builds a bundle without a
        // non-empty key, so they matter only for other callers of create.
        if (bundle == null) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with missing bundle");
        }
        conidExchange = bundle.getString("atws.activity.conidExchange");
        if (AppLog.isEmpty(conidExchange)) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with empty conidEx");
        }
        // May be null, because showWithoutLegs passes no legs position.
        String legsPos = bundle.getString("atws.activity.legs.position");
        bboExchange = bundle.getString("bbo_exchange_key");

        LayoutInflater inflater = getLayoutInflater();
        View root = inflater.inflate(LayoutIds.vendor_rule_market_data, null);
        setView(root);

        TextView symbolView = (TextView)root.findViewById(IdRes.symbol);
        timestampView = (TextView)root.findViewById(IdRes.timestamp);
        ViewUtils.setDescription(timestampView, null, "TIMESTAMP");
        lastPriceView = (TextView)root.findViewById(IdRes.last_price);
        ViewUtils.setDescription(lastPriceView, StringKey.LAST_PRICE, "LAST_PRICE");

        lastSizeView = (TextView)root.findViewById(IdRes.last_size);
        ViewUtils.setDescription(lastSizeView, StringKey.LAST_SIZE, "LAST_SIZE");

        lastXView = (TextView)root.findViewById(IdRes.lastX);
        ViewUtils.setDescription(lastXView, null, "LAST_X");

        changeView = (TextView)root.findViewById(IdRes.change);
        ViewUtils.setDescription(changeView, StringKey.CHANGE_FULL, "CHANGE");

        changePercentView = (TextView)root.findViewById(IdRes.change_percent);
        ViewUtils.setDescription(changePercentView, StringKey.CHANGE_PERCENT, "CHANGE_PERCENT");
        bidSizeXPriceView = (TextView)root.findViewById(IdRes.bidSizeXPrice);
        ViewUtils.setDescription(bidSizeXPriceView, null, "BID_SIZE_X_PRICE");
        askPriceXSizeView = (TextView)root.findViewById(IdRes.askPriceXSize);
        ViewUtils.setDescription(askPriceXSizeView, null, "ASK_PRICE_X_SIZE");

        // Locate the contract (we need the symbol).
        request = Control.getInstance().findContractWithType(new ActivityModel(conidExchange), legsPos);

        symbolView.setText(ViewUtils.displayText(request.getSymbol()));
        ViewUtils.setDescription(symbolView, request.getSymbol(), "SYMBOL");

        // The refresh row and its separator share one visibility: they are shown only when
        // MarketDataUtils reports the conid as refreshable, and are otherwise GONE so they take no
        // space.
        int isRefreshingVisibility = MarketDataUtils.isRefreshable(request.getConid()) ? View.VISIBLE : View.GONE;
        root.findViewById(IdRes.refresh_row).setVisibility(isRefreshingVisibility);
        root.findViewById(IdRes.refresh_separator).setVisibility(isRefreshingVisibility);

        ViewGroup lastExchView = (ViewGroup)root.findViewById(IdRes.last_exch);
        ((TextView)lastExchView.findViewById(IdRes.row_title)).setText(lastExchLabel);
        lastExchangesView = (TextView)lastExchView.findViewById(IdRes.exchanges);
        ViewUtils.setDescription(lastExchangesView, StringKey.LAST_EXCHANGES, "LAST_EXCHANGES");

        ViewGroup bidExchView = (ViewGroup)root.findViewById(IdRes.bid_exch);
        ((TextView)bidExchView.findViewById(IdRes.row_title)).setText(bidExchLabel);
        bidExchangesView = (TextView)bidExchView.findViewById(IdRes.exchanges);
        ViewUtils.setDescription(bidExchangesView, StringKey.BID_EXCHANGES, "BID_EXCHANGES");

        ViewGroup askExchView = (ViewGroup)root.findViewById(IdRes.ask_exch);
        ((TextView)askExchView.findViewById(IdRes.row_title)).setText(askExchLabel);
        askExchangesView = (TextView)askExchView.findViewById(IdRes.exchanges);
        ViewUtils.setDescription(askExchangesView, StringKey.ASK_EXCHANGES, "ASK_EXCHANGES");

        ViewGroup additionalMdView0 = (ViewGroup)root.findViewById(IdRes.additional_md0);
        ((TextView)additionalMdView0.findViewById(IdRes.start_label)).setText(volumeLabel);
        leftValueView = (TextView)additionalMdView0.findViewById(IdRes.start_value);
        ViewUtils.setDescription(leftValueView, StringKey.LEFT_VALUE, "LEFT_VALUE");
        ((TextView)additionalMdView0.findViewById(IdRes.end_label)).setText(avgVolLabel);
        rightValueView = (TextView)additionalMdView0.findViewById(IdRes.end_value);
        ViewUtils.setDescription(rightValueView, StringKey.RIGHT_VALUE, "RIGHT_VALUE");

        ViewGroup additionalMdView1 = (ViewGroup)root.findViewById(IdRes.additional_md1);
        ((TextView)additionalMdView1.findViewById(IdRes.start_label)).setText(highLabel);
        highLeftValueView = (TextView)additionalMdView1.findViewById(IdRes.start_value);
        ViewUtils.setDescription(highLeftValueView, StringKey.HIGH_LEFT_VALUE, "HIGH_LEFT_VALUE");
        ((TextView)additionalMdView1.findViewById(IdRes.end_label)).setText(ftwHighLabel);
        highRightValueView = (TextView)additionalMdView1.findViewById(IdRes.end_value);
        ViewUtils.setDescription(highRightValueView, StringKey.HIGH_RIGHT_VALUE, "HIGH_RIGHT_VALUE");

        ViewGroup additionalMdView2 = (ViewGroup)root.findViewById(IdRes.additional_md2);
        ((TextView)additionalMdView2.findViewById(IdRes.start_label)).setText(lowLabel);
        lowLeftValueView = (TextView)additionalMdView2.findViewById(IdRes.start_value);
        ViewUtils.setDescription(lowLeftValueView, StringKey.LOW_LEFT_VALUE, "LOW_LEFT_VALUE");
        ((TextView)additionalMdView2.findViewById(IdRes.end_label)).setText(ftwLowLabel);
        lowRightValueView = (TextView)additionalMdView2.findViewById(IdRes.end_value);
        ViewUtils.setDescription(lowRightValueView, StringKey.LOW_RIGHT_VALUE, "LOW_RIGHT_VALUE");

        refreshView = (ViewGroup)root.findViewById(IdRes.refresh);
        refreshTextView = (TextView)refreshView.findViewById(IdRes.refresh_text);
        // Each of the three exchange rows is clickable as a whole.
        refreshView.setOnClickListener(view -> onRefreshClicked(view));
        root.findViewById(IdRes.close_button).setOnClickListener(view -> onCloseClicked(view));
        lastExchView.setOnClickListener(v -> onLastExchClicked(v));
        bidExchView.setOnClickListener(v -> onBidExchClicked(v));
        askExchView.setOnClickListener(v -> onAskExchClicked(v));
    }

    /**
     * Issues a fresh snapshot request; updateRefreshState disables this control while a load is in
     * progress.
     */
    private void onRefreshClicked(View v) {
        subscribe();
    }

    private void onCloseClicked(View v) {
        cancel();
    }

    /**
     * Opens links for the last-trade exchanges of the current snapshot, using the newest known BBO
     * exchange.
     */
    private void onLastExchClicked(View v) {
        if (snapshot == null) {
            return;
        }
        ExchangeLinkOpener.openLink(activity, bboExchange, snapshot.getLastExchanges());
    }

    private void onBidExchClicked(View v) {
        if (snapshot == null) {
            return;
        }
        ExchangeLinkOpener.openLink(activity, bboExchange, snapshot.getBidExchanges());
    }

    private void onAskExchClicked(View v) {
        if (snapshot == null) {
            return;
        }
        ExchangeLinkOpener.openLink(activity, bboExchange, snapshot.getAskExchanges());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // New start - re-request the snapshot, or refresh the data.
        if (savedInstanceState == null) {
            subscribe();
        } else {
            // With saved state, requestSnapshotCommand is used instead of subscribe, still with
            // this dialog as the listener.
            Control.getInstance().requestSnapshotCommand(conidExchange, this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void cancel() {
        // Calls Control with the same key that subscribe used, then removes the dialog by the id
        // that show passes to showDialog; the superclass cancel is not called.
        Control.getInstance().requestSnapshotById(conidExchange);
        activity.removeDialog(122);
    }

    @Override
    public void onEvent(final OrderRecord order) {
        // The snapshot assignment and all view updates run inside a Runnable posted to the UI
        // thread, so the click handlers read snapshot on the same thread that writes it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snapshot = order;
                String orderBboExchange = order.getBboExchange();
                if (AppLog.isNotEmpty(orderBboExchange)) {
                    bboExchange = orderBboExchange;
                }
                // Runs first, so the refresh label and timestamp follow this result's loading
                // flag.
                updateRefreshState(order);
                String lastPrice = order.getLastPrice();
                String lastSize = order.getLastSize();
                lastPriceView.setText(lastPrice);
                lastSizeView.setText(lastSize);

                // The separator between last price and size is hidden only when both are empty;
                // one present value keeps it visible.
                lastXView.setVisibility(
                        AppLog.isEmpty(lastPrice) && AppLog.isEmpty(lastSize) ? View.GONE : View.VISIBLE);

                changeView.setText(order.getChange());
                // ViewUtils.colorFor picks the color from the change string itself, so the change
                // and the percent are colored independently.
                changeView.setTextColor(ViewUtils.colorFor(order.getChange(), getContext()));
                changePercentView.setText(order.getChangePercent());
                changePercentView.setTextColor(ViewUtils.colorFor(order.getChangePercent(), getContext()));

                lastExchangesView.setText(AppLog.toDisplayString(order.getLastExchanges()));
                bidExchangesView.setText(AppLog.toDisplayString(order.getBidExchanges()));
                askExchangesView.setText(AppLog.toDisplayString(order.getAskExchanges()));

                String bidPrice = order.getBidPrice();
                String bidSize = order.getBidSize();
                String askPrice = order.getAskPrice();
                String askSize = order.getAskSize();

                // Each flag is true when its side has a price or a size. For example, bidPrice
                // "1.25" and bidSize "100" give "100 x 1.25", while the ask side puts the price
                // first. When both flags are false, neither view is written and the previous quote
                // text stays.
                boolean isBidPriceSizeEmpty = AppLog.isNotEmpty(bidPrice) || AppLog.isNotEmpty(bidSize);
                boolean isAskPriceSizeEmpty = AppLog.isNotEmpty(askPrice) || AppLog.isNotEmpty(askSize);
                if (isBidPriceSizeEmpty || isAskPriceSizeEmpty ) {
                    // BidiFormatter.unicodeWrap keeps the composed "size x price" text in order
                    // when the surrounding text direction is right-to-left.
                    bidSizeXPriceView.setText(isBidPriceSizeEmpty ? BidiFormatter.getInstance().unicodeWrap(
                            String.format("%s x %s", AppLog.toDisplayString(bidSize), AppLog.toDisplayString(bidPrice))) : "" );
                    askPriceXSizeView.setText(isAskPriceSizeEmpty ? BidiFormatter.getInstance().unicodeWrap(
                            String.format("%s x %s", AppLog.toDisplayString(askPrice), AppLog.toDisplayString(askSize))) : ""
                    );
                }
                // These value rows are set unconditionally, so an empty value clears the previous
                // one.
                leftValueView.setText(order.getLeftValue());
                rightValueView.setText(order.getRightValue());

                highLeftValueView.setText(order.getHighLeftValue());
                highRightValueView.setText(order.getHighRightValue());

                lowLeftValueView.setText(order.getLowLeftValue());
                lowRightValueView.setText(order.getLowRightValue());
            }
        });
    }

    /**
     * Builds request options from the contract conid and registers this dialog for results. It
     * then applies the contract details' loading state at once, so the refresh control updates
     * without waiting for onEvent.
     */
    private void subscribe() {
        Control control = Control.getInstance();
        MarketDataUtils marketDataUtils = MarketDataUtils.forRequest(request.getConid());
        control.requestSnapshotWithCallbacks(conidExchange, this, marketDataUtils);
        OrderRecord contractDetails = control.getContractDetails(conidExchange);
        updateRefreshState(contractDetails);
    }

    private void updateRefreshState(OrderRecord order) {
        // Refresh is enabled only while the loading flag is false; while loading, the text
        // switches to the loading label and the timestamp shows "--".
        boolean isRefresh = !order.getLoadingFlag().get();
        refreshView.setEnabled(isRefresh);
        refreshTextView.setEnabled(isRefresh);
        refreshTextView.setText(isRefresh ? refreshLabel : loadingLabel);

        String time = order.getSnapshotTime();
        // Example: with the loading flag false and time "abc", formatSnapshotTime fails to parse
        // and returns "--". An empty time shows "--" from this branch directly.
        if (isRefresh && AppLog.isNotEmpty(time)) {
            timestampView.setText(formatSnapshotTime(time));
        } else {
            timestampView.setText("--");
        }
    }

    /**
     * Treats the time as epoch milliseconds, formats it with ViewUtils.timeFormat and places it in
     * the as-of pattern. Empty input returns "--"; non-numeric input is logged and also returns
     * "--".
     */
    private static String formatSnapshotTime(String time) {
        if (AppLog.isEmpty(time)) {
            return "--";
        }
        try {
            return String.format(asOfDateFormat,
                    ViewUtils.timeFormat.format(new Date(Long.parseLong(time))));
        } catch (NumberFormatException ex) {
            AppLog.error("Could not parse snapshot time", ex);
            return "--";
        }
    }

    /**
     * Takes the key, BBO exchange and legs position from an existing record.
     */
    public static void showForRecord(Activity activity, OrderRecord order) {
        show(activity, order.getConidExchange(), order.getBboExchange(), order.getLegsPosition());
    }

    public static void showWithoutLegs(Activity activity, String conidEx, String bboExchange_) {
        SnapshotDialog.show(activity, conidEx, bboExchange_, null);
    }

    /**
     * With a null activity or an empty key, it only logs a warning and shows nothing; 122 is also
     * the id that cancel removes.
     */
    public static void show(Activity activity, String conidEx, String bboExchange_, String legsPosition) {
        if (activity != null && AppLog.isNotEmpty(conidEx)) {
            Bundle bundle = new Bundle();
            bundle.putString("atws.activity.conidExchange", conidEx);
            bundle.putString("atws.activity.legs.position", legsPosition);
            bundle.putString("bbo_exchange_key", bboExchange_);
            activity.showDialog(122, bundle);
        } else {
            AppLog.warn("Cannot open snapshot/consolidated dialog with missing activity or conidex.");
        }
    }

    /**
     * Throws IllegalArgumentException exactly as the constructor does when the bundle is null or
     * has no key.
     */
    public static SnapshotDialog create(Activity activity, Bundle bundle) {
        return new SnapshotDialog(activity, bundle);
    }
}
