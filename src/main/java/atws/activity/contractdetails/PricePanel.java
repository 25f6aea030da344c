/*
 * Shows one contract's live quote in the price header of the contract details screen: last price,
 * change, high/low, bid/ask with sizes, exchanges, yields, the description line, and snapshot and
 * bond-report controls. The constructor looks up every view, and setSnapshotMode decides whether
 * exchange links or snapshot exchange times are offered. Quotes arrive through applyQuoteData,
 * which stores the record in contract and then hands it to the base panel. The applyQuote,
 * applyLastPrice and applyAdditionalData overrides then fill the views. A global layout listener
 * hides labels that collide once positions are known. A nested animation blends the bid/ask
 * colours while a snapshot is requested, and refreshRunnable re-checks snapshot availability
 * through updateSnapshotAvailability.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import utils.AppLog;
import utils.DebugLogger;
import utils.LocaleConfig;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.shared.activity.snapshot.ExchangeLinkOpener;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.BaseQuotePanel;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.ViewAnimation;
import atws.shared.ui.table.StatusTexts;
import atws.shared.util.ViewUtils;

import com.google.android.material.appbar.AppBarLayout;

import java.util.Arrays;

import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OrderRecord;
import app.control.QsSessionManager;
import contract.ContractInfo;
import contract.ContractInfo2;

/**
 * Keeps display state between quotes in mutable fields (contract, snapshotMode,
 * exchangeLinksEnabled, priceTypeVisibility, highLowVisible). Several updates therefore depend on
 * an earlier step having stored a value, so the order in which the update methods run matters.
 */
public class PricePanel extends BaseQuotePanel {

    private final Activity activity;
    private final View rootView;
    private final TextView lastPriceS;
    private final TextView lastPriceT;

    private final TextView lastPriceTypeS;
    private final TextView priceTypeForBondS;

    private final TextView changeS;
    private final TextView changeT;

    private final TextView changePercentS;
    private final TextView changePercentT;

    private final View highLowPanel;
    private final TextView highPriceS;
    private final TextView lowPriceS;

    private final TextView bidPriceS;
    private final TextView bidPriceT;
    private final TextView bidVolumeS;
    private final TextView bidVolumeT;
    private final View bidXS;
    private final View bidXT;
    private final View bidLabelS;

    private final TextView askPriceS;
    private final TextView askPriceT;
    private final TextView askVolumeS;
    private final TextView askVolumeT;
    private final View askXS;
    private final View askXT;
    private final View askLabelS;

    private final ViewGroup lastYieldContainer;
    private final TextView lastYieldValue;
    private final ViewGroup askYieldContainer;
    private final TextView askYieldValue;
    private final View askYieldLabel;
    private final ViewGroup bidYieldContainer;
    private final TextView bidYieldValue;
    private final View bidYieldLabel;

    /**
     * bidPriceS is listed first. setBidAskVisibility reads only its visibility to decide whether
     * the whole group needs changing.
     */
    private View[] bidAskViews;
    private final ViewGroup lastExchangeContainer;
    private final TextView lastExchange;
    private final TextView lastX;
    private final TextView lastSize;
    private final ViewGroup bidExchangeContainer;
    private final TextView bidExchange;
    private final ViewGroup askExchangeContainer;
    private final TextView askExchange;

    private final TextView descriptionView;
    /**
     * Read once from the contract info passed in. When true, getSubtitle returns an empty string
     * whatever quote arrives later.
     */
    private final boolean isSimpleContract;

    private final View infoIcon;

    private final View snapshotExchangesContainer;
    private final TextView exchangeText;
    private final TextView timeText;

    private final TextView snapshotLabel;
    private final View snapshotIcon;
    private final View snapshotIconSecondary;

    private final View detailsIcon;
    private final View detailsIconSecondary;

    private final View snapshotRefreshText;
    private final View snapshotRefreshIcon;
    /**
     * Shown or hidden as one group by updateSnapshotPanel, and visible only while a snapshot
     * request is in progress.
     */
    private final View[] snapshotViews;

    private final TextView bondReportLabel;
    private final View bondReportIcon;
    private View bondReportIconSecondary;

    private final View iconPlaceholder;

    private final ContractInfo2 contractInfo;
    private final View searchIcon;

    private final DebugLogger logger = new DebugLogger("PricePanelViewModel " + this + ":" );

    /**
     * A format string taking a single argument. It fills the last, bid and ask exchange labels,
     * and being static it is loaded once for all panels.
     */
    private final static String exchangesFormat = ResourceStrings.getString( R.string.EXCHANGES_SHORT );

    /**
     * Tracks whether SCROLL_FLAG_EXIT_UNTIL_COLLAPSED is currently set on the panel's app bar
     * params. updateAppBarScroll changes the params only when this flag disagrees with the data,
     * so the layout is requested once per transition rather than on every quote.
     */
    private boolean scrollFlagsEnabled = true;

    /**
     * The most recent quote record accepted by applyQuoteData. It stays null until the first quote
     * whose type is not 4 or 2, and those two types leave the previous record in place.
     */
    private OrderRecord contract;
    private String contractType;
    private String tradingExchange;
    private boolean snapshotMode;
    private boolean exchangeLinksEnabled;
    private boolean snapshotExchangesVisible;
    private String descriptionText;
    private ViewAnimation animation;

    /**
     * Holds -1 until applyQuoteData first runs; after that it holds the last quoteType received,
     * including 4 and 2.
     */
    private int lastDataType = -1;

    /**
     * Written by updateHighLow and read by the layout listener, so that removing an overlap never
     * makes the high/low panel visible when the quote had no high or low values.
     */
    private boolean highLowVisible = false;

    /**
     * Computed by updatePriceType but not applied there. setBondReportVisibility applies it to
     * whichever price-type view is active at that moment.
     */
    private int priceTypeVisibility = View.GONE;

    /**
     * Views are looked up by id from the given root. The bid, ask and last exchange containers are
     * found first, and setSnapshotMode must run before the click listeners are attached, because
     * it sets exchangeLinksEnabled.
     */
    public PricePanel( Activity activity, View view, ContractInfo2 contractInfo, boolean snapshot) {
        super( view );
        this.activity = activity;
        rootView = view;

        lastPriceS = (TextView) rootView.findViewById( R.id.priceS );
        ViewUtils.setTestId( lastPriceS, null, "PRICE_S" );

        lastPriceT = (TextView) rootView.findViewById(R.id.priceT);
        ViewUtils.setTestId(lastPriceT, null, "PRICE_T");


        lastPriceTypeS = (TextView) rootView.findViewById(R.id.priceTypeS);
        ViewUtils.setTestId(lastPriceTypeS, null, "PRICE_TYPE_S");

        priceTypeForBondS = (TextView) rootView.findViewById(R.id.priceTypeForBondS);
        // This view is optional in the layout. Every later use of it is null-checked.
        if(priceTypeForBondS != null ) {
             ViewUtils.setTestId(priceTypeForBondS, null, "PRICE_TYPE_S");
        }

        changeS = (TextView) rootView.findViewById( R.id.changeS );
        ViewUtils.setTestId( changeS, null, "CHANGE_S" );

        changeT = (TextView) rootView.findViewById( R.id.changeT );
        ViewUtils.setTestId( changeT, null, "CHANGE_T" );

        changePercentS = (TextView) rootView.findViewById( R.id.changePercentS );
        ViewUtils.setTestId( changePercentS, null, "CHANGE_PERCENT_S" );

        changePercentT = (TextView) rootView.findViewById( R.id.changePercentT );
        ViewUtils.setTestId( changePercentT, null, "CHANGE_PERCENT_T" );

        highLowPanel = rootView.findViewById( R.id.highLowPanelS );
        ViewUtils.setTestId( highLowPanel, null, "HIGH_LOW_PANEL_S" );

        highPriceS = (TextView) rootView.findViewById( R.id.highPriceS );
        ViewUtils.setTestId( highPriceS, null, "HIGH_PRICE_S" );

        lowPriceS = (TextView) rootView.findViewById( R.id.lowPriceS );
        ViewUtils.setTestId( lowPriceS, null, "LOW_PRICE_S" );

        bidPriceS = (TextView) rootView.findViewById( R.id.bidPriceS );
        ViewUtils.setTestId( bidPriceS, null, "BID_PRICE_S" );

        bidPriceT = (TextView) rootView.findViewById( R.id.bidPriceT );
        ViewUtils.setTestId( bidPriceT, null, "BID_PRICE_T" );

        bidVolumeS = (TextView) rootView.findViewById( R.id.bidVolumeS );
        ViewUtils.setTestId( bidVolumeS, null, "BID_VOLUME_S" );

        bidVolumeT = (TextView) rootView.findViewById( R.id.bidVolumeT );
        ViewUtils.setTestId( bidVolumeT, null, "BID_VOLUME_T" );

        bidXS = rootView.findViewById( R.id.bidXS );
        bidXT = rootView.findViewById( R.id.bidXT );
        bidLabelS = rootView.findViewById(R.id.bidLabelS);

        askPriceS = (TextView) rootView.findViewById( R.id.askPriceS );
        ViewUtils.setTestId( askPriceS, null, "ASK_PRICE_S" );

        askPriceT = (TextView) rootView.findViewById( R.id.askPriceT );
        ViewUtils.setTestId( askPriceT, null, "ASK_PRICE_T" );

        askVolumeS = (TextView) rootView.findViewById( R.id.askVolumeS );
        ViewUtils.setTestId( askVolumeS, null, "ASK_VOLUME_S" );

        askVolumeT = (TextView) rootView.findViewById( R.id.askVolumeT );
        ViewUtils.setTestId( askVolumeT, null, "ASK_VOLUME_T" );

        ViewUtils.setTestId( bidXS, null, "BID_X_S" );
        ViewUtils.setTestId( bidXT, null, "BID_X_T" );

        askXS = rootView.findViewById( R.id.askXS );
        ViewUtils.setTestId( askXS, null, "ASK_X_S" );
        askXT = rootView.findViewById( R.id.askXT );
        askLabelS = rootView.findViewById( R.id.askLabelS );

        lastYieldContainer = (ViewGroup) rootView.findViewById(R.id.lastYieldContainer);
        lastYieldValue = (TextView) rootView.findViewById(R.id.lastYieldValue);
        ViewUtils.setTestId(lastYieldValue, null, "LAST_YIELD");

        askYieldContainer = (ViewGroup) rootView.findViewById(R.id.askYieldContainer);
        askYieldValue = (TextView) rootView.findViewById(R.id.askYieldValue);
        askYieldLabel = rootView.findViewById(R.id.askYieldLabel);
        ViewUtils.setTestId(askYieldValue, null, "ASK_YIELD");

        bidYieldContainer = (ViewGroup) rootView.findViewById(R.id.bidYieldContainer);
        bidYieldValue = (TextView) rootView.findViewById(R.id.bidYieldValue);
        bidYieldLabel = rootView.findViewById(R.id.bidYieldLabel);
        ViewUtils.setTestId(bidYieldValue, null, "BID_YIELD");

        // We need this list for setting visibility
        View bidBgView = rootView.findViewById( R.id.bidBackgroundS );
        View askBgView = rootView.findViewById( R.id.askBackgroundS );
        // Any entry may be null if the layout lacks that id. The loop at the end of the
        // constructor only logs the tree when that happens.
        bidAskViews = new View[]{
                bidPriceS, bidPriceT, bidLabelS, bidVolumeS, bidVolumeT, bidXS, bidXT,
                bidBgView, askPriceS, askPriceT, askLabelS, askVolumeS, askVolumeT, askXS, askXT,
                askBgView, lastYieldContainer, askYieldContainer, bidYieldContainer
        };
        ViewUtils.setTestId( askXT, null, "ASK_X_T" );

        lastExchangeContainer = (ViewGroup) rootView.findViewById( R.id.lastExchangeContainer );
        ViewUtils.setTestId( lastExchangeContainer, null, "LAST_EXCHANGE_CONTAINER" );

        // All three exchange containers reuse the child id R.id.exchange, so each label is looked
        // up inside its own container rather than from the root.
        lastExchange = (TextView) lastExchangeContainer.findViewById( R.id.exchange );
        ViewUtils.setTestId( lastExchange, null, "LAST_EXCHANGE" );

        lastX = (TextView) lastExchangeContainer.findViewById( R.id.lastX );
        ViewUtils.setTestId( lastX, null, "LAST_X" );

        lastSize = (TextView) lastExchangeContainer.findViewById( R.id.lastSize );
        ViewUtils.setTestId( lastSize, null, "LAST_SIZE" );

        bidExchangeContainer = (ViewGroup) rootView.findViewById( R.id.bidExchangeContainer );
        ViewUtils.setTestId( bidExchangeContainer, null, "BID_EXCHANGE_CONTAINER" );

        bidExchange = (TextView) bidExchangeContainer.findViewById( R.id.exchange );
        ViewUtils.setTestId( bidExchange, null, "BID_EXCHANGE" );

        askExchangeContainer = (ViewGroup) rootView.findViewById( R.id.askExchangeContainer );
        ViewUtils.setTestId( askExchangeContainer, null, "ASK_EXCHANGE_CONTAINER" );

        askExchange = (TextView) askExchangeContainer.findViewById( R.id.exchange );
        ViewUtils.setTestId( askExchange, null, "ASK_EXCHANGE" );

        descriptionView = (TextView) rootView.findViewById( R.id.descriptionS );

        isSimpleContract = contractInfo.isSimple();

        infoIcon = rootView.findViewById( R.id.infoIconS );

        snapshotExchangesContainer = rootView.findViewById( R.id.snapshotExchangesContainerS );
        exchangeText = (TextView) rootView.findViewById( R.id.exchange_text );
        timeText = (TextView) rootView.findViewById( R.id.time_text );

        // Exchange link listeners are attached only here. A later setSnapshotMode call changes
        // exchangeLinksEnabled but neither adds nor removes these listeners.
        setSnapshotMode( snapshot );

        if( exchangeLinksEnabled ) {
            lastExchangeContainer.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // contract and tradingExchange are read when the click happens, so the link
                    // uses the latest applied quote. Before any quote, null exchanges are passed.
                    ExchangeLinkOpener.openLink( activity, tradingExchange, contract != null ? contract.getLastExchanges() : null );
                }
            } );

            bidExchangeContainer.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    ExchangeLinkOpener.openLink( activity, tradingExchange, contract != null ? contract.getBidExchanges() : null );
                }
            } );

            askExchangeContainer.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    ExchangeLinkOpener.openLink( activity, tradingExchange, contract != null ? contract.getAskExchanges() : null );
                }
            } );
        }

        snapshotLabel = (TextView) rootView.findViewById( R.id.snapshotLabelS );
        snapshotIcon = rootView.findViewById( R.id.snapshotIconS );
        snapshotIconSecondary = rootView.findViewById( R.id.snapshotIconT );
        detailsIcon = rootView.findViewById( R.id.detailsIconS );
        detailsIconSecondary = rootView.findViewById( R.id.detailsIconT );
        ProgressBar snapshotProgress = (ProgressBar) rootView.findViewById( R.id.snapshot_progress );
        snapshotRefreshText = rootView.findViewById( R.id.snapshot_refresh_text );
        snapshotRefreshIcon = rootView.findViewById( R.id.snapshot_refresh_iconS );

        snapshotViews = new View[] { rootView.findViewById( R.id.snapshot_progress_separator ),
                                     snapshotRefreshIcon, snapshotRefreshText, snapshotProgress, timeText };

        bondReportLabel = (TextView) rootView.findViewById(R.id.bondReportLabelS);
        bondReportIcon = rootView.findViewById(R.id.bondReportIconS);
        bondReportIconSecondary = rootView.findViewById(R.id.bondReportIconT);
        iconPlaceholder = rootView.findViewById(R.id.iconPlaceholderT);

        // Starts with the snapshot area hidden. Because progress is false, the still-null
        // animation field is not touched, and because showIcons is false, findContractSnapshot is
        // not called while contract is still null.
        updateSnapshotPanel( false, false, false );
        // Applies the default GONE priceTypeVisibility, so both price-type views start hidden
        // until a quote computes it.
        setBondReportVisibility(View.GONE);

        // Must be assigned before updateDescription, which falls back to contractInfo for the
        // description text.
        this.contractInfo = contractInfo;

        updateDescription();

        // The listener runs on every global layout pass of the view tree, after positions are
        // final, which is when overlaps can be measured.
        lastPriceS.getViewTreeObserver().addOnGlobalLayoutListener( new OverlapLayoutListener() );

        // Logs the view list and dumps the tree once, on the first missing view, to help find
        // layout mismatches.
        for( View v : bidAskViews ) {
            if (v == null) {
                logger.debug(  "Some view not found! Views:" + Arrays.toString( bidAskViews ) );
                dumpViewTree( rootView );
                break;
            }
        }

        searchIcon = rootView.findViewById( R.id.search_icon );
        searchIcon.setVisibility( View.GONE );

        // Created last. Code that uses animation, such as updateSnapshotPanel with progress true
        // or requestSnapshot in snapshot mode, depends on this assignment.
        animation = new BidAskColorAnimation( rootView );
    }

    @Override
    protected TextView getLastPrice() {
        return lastPriceS;
    }

    @Override
    protected TextView getChangePrice() {
        return changeS;
    }

    @Override
    protected TextView getChangePercent() {
        return changePercentS;
    }

    /**
     * Produces an empty subtitle for simple contracts. Otherwise it prefers the applied quote's
     * long description and falls back to contractInfo's subtitle before any quote.
     */
    protected String getSubtitle() {
        if( isSimpleContract ) {
            return "";
        } else {
          return contract != null ? contract.longDescription() : contractInfo.subtitle();
        }
    }

    /**
     * Returns true only when the mode actually flips. Exchange links need non-snapshot mode, an
     * available user storage, and the stored setting on; snapshot exchange times are shown exactly
     * in snapshot mode.
     */
    public boolean setSnapshotMode( boolean snapshot ) {
        boolean modeChagned = snapshot != snapshotMode;
        snapshotMode = snapshot;

        PersistentSettings2 storage = UserPersistentStorage.instance();
        exchangeLinksEnabled = !snapshotMode && storage != null && storage.exchangeLinksEnabled();
        snapshotExchangesVisible = snapshotMode;

        return modeChagned;
    }

    /**
     * The quote's own description wins when it is non-blank. Otherwise the contract info is
     * described, with its prefix placed in front for the prefixed contract type.
     */
    protected void updateDescription() {
        String quoteDesc = null;
        if (contract != null) {
            quoteDesc = ViewUtils.formatDescription(ContractInfo2.describe(contract), contract.getSecType());
        }

        if (AppLog.isBlank(quoteDesc)) {
            quoteDesc = contractInfo != null ? ViewUtils.describeContract(contractInfo) : "";
            // some contract types show their prefix in front of the description
            if (AppLog.areEqual(ContractInfo.PREFIXED_TYPE.getKey(), contractInfo.typeKey()) && AppLog.notBlank(contractInfo.prefix())) {
                quoteDesc = contractInfo.prefix() + " " + quoteDesc;
            }
        }

        String subtitle = getSubtitle();
        // A space is always inserted, so a description "X" with no subtitle becomes "X ". The
        // cached descriptionText lets repeated identical quotes skip setText and setTestId.
        String text = AppLog.nullToEmpty(quoteDesc) + " " + AppLog.nullToEmpty(subtitle);
        if (!text.equals(descriptionText)) {
            descriptionText = text;
            // With a subtitle, the description part is styled separately from the rest of the
            // text.
            if( subtitle != null && subtitle.length() > 0 ) {
                CharSequence title = ViewUtils.styleDescription(text, quoteDesc, rootView.getContext());
                descriptionView.setText( title );
                ViewUtils.setTestId(descriptionView, title.toString(), "CONTRACT_DESC");
            } else {
                descriptionView.setText( text );
                ViewUtils.setTestId(descriptionView, text, "CONTRACT_DESC");
            }
        }
    }

    /**
     * Walks the tree depth-first, logging each group's child count and then each child, only for
     * diagnostics.
     */
    private void dumpViewTree(View root) {
        if( !(root instanceof ViewGroup) ) {
            return;
        }

        ViewGroup groupRoot = (ViewGroup) root;
        logger.debug( root + "getChildCount() == " + groupRoot.getChildCount() );

        for( int i = 0; i < groupRoot.getChildCount(); i++ ) {
            View child = groupRoot.getChildAt( i );
            logger.debug( "childAt[" + i + "] == " + child );
            dumpViewTree( child );
        }
    }

    /**
     * @return returns true if visibility was really changed.
     */
    private boolean setBidAskVisibility( int visibility ) {
        boolean changed = bidPriceS.getVisibility() != visibility;
        if( changed ) {
            for( int i = 0; i < bidAskViews.length; i++ ) {
                if( bidAskViews[i] == null ) {
                    logger.debug(  "bidAskViews[" + i + "] is null" );
                    dumpViewTree( rootView );
                }

                bidAskViews[i].setVisibility( visibility );
            }
        }

        return changed;
    }

    /**
     * Exchange containers show only when links are enabled and the caller says bid or ask data
     * exists. updateBidAsk refines this further using the exchange texts.
     */
    private void setExchangeVisibility(boolean visible) {
        int visibility = exchangeLinksEnabled && visible ? View.VISIBLE : View.GONE;
        bidExchangeContainer.setVisibility( visibility );
        askExchangeContainer.setVisibility( visibility );
    }

    /**
     * The base panel handles its part first. High/low, bid/ask and price type then read the same
     * quote, and updatePriceType stores priceTypeVisibility for the bond report step.
     */
    @Override
    protected void applyQuote( OrderRecord quote, int quoteType ) {
        super.applyQuote( quote, quoteType );
        updateHighLow( quote );
        updateBidAsk( quote );
        updatePriceType( quote );
    }

    @Override
    protected void applyAdditionalData( OrderRecord quote, int quoteType ) {
        super.applyAdditionalData( quote, quoteType );
        updateSnapshotLabel( quote );
        updateBondReport( quote );
        updateAppBarScroll( quote );
    }

    /**
     * Both price views always receive the same formatted text.
     */
    @Override
    protected void setPriceText(CharSequence priceText) {
        lastPriceS.setText(ViewUtils.formatValue(priceText));
        lastPriceT.setText(ViewUtils.formatValue(priceText));
    }

    /**
     * Hold the ask label's ALIGN_BOTTOM and BELOW anchors while the last price is hidden, so they
     * can be put back when a price returns.
     */
    private int savedAlignBottom;
    private int savedBelowRule;

    @Override
    protected void applyLastPrice(OrderRecord quote, int quoteType) {

        // The price row is removed only when the quote has neither a last price nor a last price
        // type; either one alone keeps it shown.
        if( quote.getLastPrice() == null && quote.lastPriceType() == null  ) {
            // if no both last price and last price type hide price and exchange panels
            if( lastPriceS.getVisibility() != View.GONE ) {
                lastPriceS.setVisibility(View.GONE);
                lastPriceT.setVisibility(View.GONE);
                if( askLabelS == null ) {
                    View askLabel = rootView.findViewById( R.id.askLabelS );
                    logger.debug( "askLabelS is null, additional search:" + askLabel );
                    dumpViewTree( rootView );
                }

                // remember the ask label rules so they can be restored once the price is back
                RelativeLayout.LayoutParams askLp = (RelativeLayout.LayoutParams) askLabelS.getLayoutParams();
                savedAlignBottom = askLp.getRules()[RelativeLayout.ALIGN_BOTTOM];
                savedBelowRule = askLp.getRules()[RelativeLayout.BELOW];
                // Passing 0 as the anchor clears the rule. The ask label is then re-anchored below
                // the last yield row, taking the place of the hidden price.
                askLp.addRule( RelativeLayout.ALIGN_BOTTOM, 0 );
                askLp.addRule( RelativeLayout.BELOW, R.id.lastYieldContainer );

                lastExchangeContainer.setVisibility(View.GONE);
            }
        } else {
            super.applyLastPrice(quote, quoteType);
            // Runs only on the transition back to visible, restoring the anchors saved by the hide
            // branch.
            if( lastPriceS.getVisibility() != View.VISIBLE ) {
                lastPriceS.setVisibility(View.VISIBLE);
                lastPriceT.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams askLp = (RelativeLayout.LayoutParams) askLabelS.getLayoutParams();
                askLp.addRule( RelativeLayout.ALIGN_BOTTOM, savedAlignBottom );
                askLp.addRule( RelativeLayout.BELOW, savedBelowRule );
            }

            // The exchange row follows the exchange-links setting, not the data. An empty exchange
            // list still shows the formatted label with an empty argument.
            if( exchangeLinksEnabled ) {
                lastExchangeContainer.setVisibility( View.VISIBLE );
                lastExchange.setText(String.format(exchangesFormat, AppLog.nullToEmpty(quote.getLastExchanges())));
                String sizeStr = quote.getLastSize();
                // The size and its separator are shown or hidden together. For example, a blank
                // size hides both and leaves only the exchanges.
                if (AppLog.notBlank(sizeStr)) {
                    lastSize.setText(sizeStr);
                    lastSize.setVisibility(View.VISIBLE);
                    lastX.setVisibility(View.VISIBLE);
                } else {
                    lastSize.setVisibility(View.GONE);
                    lastX.setVisibility(View.GONE);
                }
            } else {
                lastExchangeContainer.setVisibility( View.GONE );
            }

            // In snapshot mode this shows exchange and time texts filled from the quote, and hides
            // the container otherwise.
            if( snapshotExchangesVisible ) {
                snapshotExchangesContainer.setVisibility( View.VISIBLE );
                ViewUtils.populateExchangeTimes( activity, exchangeText, timeText, quote );
            } else {
                snapshotExchangesContainer.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Outside snapshot mode, the change code from ViewUtils.changeColor decides the price-type
     * text, its visibility, and whether the info icon is enabled (when the code equals 8). In
     * snapshot mode the price type and icon are always off.
     */
    private void updatePriceType(OrderRecord quote) {
        if (!snapshotMode) {
            int priceChange = ViewUtils.changeColor(quote, quote.longDescription(), false);
            priceTypeVisibility = ViewUtils.isNonZeroChange(priceChange) ? View.VISIBLE : View.GONE;
            String priceTypeText = ViewUtils.formatChange(priceChange, false);
            lastPriceTypeS.setText(priceTypeText);
            setInfoIconEnabled(priceChange == 8);
            if (priceTypeForBondS != null) {
                priceTypeForBondS.setText(priceTypeText);
            }
        } else {
            priceTypeVisibility = View.GONE;
            setInfoIconEnabled(false);
        }
    }

    /**
     * Both the icon and the price-type text open the same dialog. Passing false also removes the
     * listeners, so hidden views are not clickable.
     */
    private void setInfoIconEnabled(boolean visible) {
        ViewUtils.setVisibleOrHidden(infoIcon, visible);
        infoIcon.setOnClickListener(visible ? bondDialogClickListener : null);
        lastPriceTypeS.setOnClickListener(visible ? bondDialogClickListener : null);
    }

    /**
     * showLabel, showIcons and progress pick the snapshot layout. For example, (true, true, false)
     * shows the label outside snapshot mode plus the snapshot icons and collapses the details icon
     * to width 0, while (true, false, false) shows the label and the details icons. (true, true,
     * true) shows the progress views, hides the icons and requests a snapshot.
     */
    private void updateSnapshotPanel(boolean showLabel, boolean showIcons, boolean progress) {

        ViewUtils.setViewsVisible( progress, snapshotViews );

        // While the colour animation runs, the refresh icon and text stay hidden even though the
        // other progress views are shown.
        if( progress && animation.isRunning() ) {
            ViewUtils.setVisibleOrHidden( snapshotRefreshIcon, false );
            ViewUtils.setVisibleOrHidden( snapshotRefreshText, false );
        }

        if( showLabel ) {
            ViewUtils.setVisibleOrGone(snapshotLabel, !snapshotMode );
        } else {
            snapshotLabel.setVisibility(View.GONE);
        }

        ViewUtils.setVisibleOrHidden(snapshotIcon, showIcons && !progress);
        ViewUtils.setVisibleOrHidden(snapshotIconSecondary, showIcons && !progress);
        // Must follow the icon updates, because the placeholder reads the secondary snapshot
        // icon's visibility.
        updateIconPlaceholder();

        if( showIcons && progress ) {
            // findContractSnapshot dereferences contract, so this branch needs a quote to have
            // been applied first.
            requestSnapshot( findContractSnapshot() );
        }

        if( showLabel ) {
            ViewUtils.setVisibleOrGone( detailsIcon, !showIcons );
        } else {
            detailsIcon.setVisibility(View.GONE);
        }

        // Width 0 collapses the details icon whenever the label is off or the snapshot icons take
        // its place. Otherwise it gets the middle icon size from resources.
        detailsIcon.getLayoutParams().width = (!showLabel || showIcons) ? 0 : ResourceStrings.getDimensionPixelSize( R.dimen.price_panel_middle_icon_size );
        ViewUtils.setVisibleOrHidden( detailsIconSecondary, showLabel && !showIcons );
    }

    /**
     * Looks up the stored contract details by the applied quote's contract key. contract must be
     * non-null.
     */
    private OrderRecord findContractSnapshot() {
        return Control.getInstance().getContractDetails(contract.getContractKey());
    }

    public void setSearchIconVisibility(int visibility) {
        searchIcon.setVisibility( visibility );
    }

    /**
     * Snapshot mode always shows the loading layout with an empty label. Otherwise the label
     * appears only when snapshots are enabled, a contract key has been applied, and the data type
     * is delayed (with icons) or frozen (without icons). All other data types collapse the panel.
     */
    private void updateSnapshotLabel( OrderRecord quote ) {
        if( snapshotMode ) {
            snapshotLabel.setText("");
            updateSnapshotPanel(true, true, true);
        } else if( Control.getInstance().getReadOnlyState().isSnapshotEnabled() && AppLog.notBlank(contractType) ) {
            String dataType = quote.marketDataType();
            // A non-null data type shorter than two characters is treated like real-time data and
            // hides the snapshot controls.
            if( dataType != null && dataType.length() < 2 ) {
                updateSnapshotPanel(false, false, false);
            } else if( MarketDataUtils.isRealTime(dataType) ) {
                updateSnapshotPanel(false, false, false);
            } else if( MarketDataUtils.isDelayed(dataType) ) {
                snapshotLabel.setText( StatusTexts.DELAYED_LABEL );
                updateSnapshotPanel(true, true, false);
            } else if( MarketDataUtils.isFrozen(dataType) ) {
                snapshotLabel.setText( StatusTexts.FROZEN_LABEL );
                updateSnapshotPanel(true, false, false);
            } else {
                updateSnapshotPanel(false, false, false);
            }
        } else {
            updateSnapshotPanel(false, false, false);
        }
    }

    /**
     * When the bond report is visible and the bond-specific price-type view exists, the price type
     * moves there and lastPriceTypeS is hidden. In every other case lastPriceTypeS carries
     * priceTypeVisibility and the bond copy is hidden.
     */
    private void setBondReportVisibility(final int visibility) {
        bondReportLabel.setVisibility(visibility);
        bondReportIcon.setVisibility(visibility);
        bondReportIconSecondary.setVisibility(visibility);

        if (visibility == View.VISIBLE && priceTypeForBondS != null) {
            priceTypeForBondS.setVisibility(priceTypeVisibility);
            lastPriceTypeS.setVisibility(View.GONE);
        } else {
            lastPriceTypeS.setVisibility(priceTypeVisibility);
            if (priceTypeForBondS != null) {
                priceTypeForBondS.setVisibility(View.GONE);
            }
        }

        // Called last because the placeholder depends on the bond report icon visibility just set.
        updateIconPlaceholder();
    }

    /**
     * The link must start with "http", which also accepts "https". Any other non-null link is
     * logged and hides the report controls, just as a null link does.
     */
    private void updateBondReport(OrderRecord contractDetails) {
        if( contractDetails.bondReportLink() != null ) {
            if( contractDetails.bondReportLink().startsWith( "http" ) ) {
                setBondReportVisibility(View.VISIBLE);
            } else {
                AppLog.warn("bond report link is invalid");
                setBondReportVisibility(View.GONE);
            }
        } else {
            setBondReportVisibility(View.GONE);
        }
    }

    /**
     * Shows the placeholder when either secondary icon (snapshot or bond report) is visible.
     */
    private void updateIconPlaceholder() {
        boolean hasIcons =
                snapshotIconSecondary.getVisibility() == View.VISIBLE ||
                        bondReportIconSecondary.getVisibility() == View.VISIBLE;
        ViewUtils.setVisibleOrHidden(iconPlaceholder, hasIcons);
    }

    /**
     * Both views always receive the same formatted change text.
     */
    @Override
    protected void setChangeText(CharSequence text) {
        changeS.setText( ViewUtils.formatValue(text) );
        changeT.setText( ViewUtils.formatValue(text) );
    }

    @Override
    protected void setChangePercentText(CharSequence text) {
        changePercentS.setText( ViewUtils.formatValue(text) );
        changePercentT.setText( ViewUtils.formatValue(text) );
    }

    /**
     * Both the high and the low value must be non-blank. Otherwise the panel becomes INVISIBLE,
     * which keeps its layout space, so the surrounding views do not shift.
     */
    private void updateHighLow( OrderRecord quote ) {
        highLowVisible = AppLog.notBlank( quote.getHighLeftValue() ) && AppLog.notBlank( quote.getLowLeftValue() );
        if( !highLowVisible ) {
            highLowPanel.setVisibility( View.INVISIBLE );
        } else {
            highLowPanel.setVisibility( View.VISIBLE );
            CharSequence highPrice = ViewUtils.formatHighLowPrice(quote.getHighLeftValue(), quote.getPriceFormat());
            highPriceS.setText(highPrice);
            CharSequence lowPrice = ViewUtils.formatHighLowPrice(quote.getLowLeftValue(), quote.getPriceFormat());
            lowPriceS.setText(lowPrice);
        }
    }

    /**
     * If either bid or ask exists, every bid/ask view is shown and both sides are filled, even if
     * one side has no price.
     */
    private void updateBidAsk( OrderRecord quote ) {
        final boolean bidOrAskAvailable = quote.getBidPrice() != null || quote.getAskPrice() != null;

        // When there is no bid or ask this hides the exchange containers. When there is, the
        // visibility is recomputed below from the exchange texts.
        setExchangeVisibility(bidOrAskAvailable);

        if( bidOrAskAvailable ) {
            setBidAskVisibility(View.VISIBLE);

            CharSequence bidPriceText = ViewUtils.formatPrice(quote.getBidPrice(), quote.getPriceFormat());
            String bidVolumeText = LocaleConfig.formatSize(quote.getBidSize());
            bidPriceS.setText(bidPriceText);
            bidPriceT.setText(bidPriceText);
            bidVolumeS.setText(bidVolumeText);
            bidVolumeT.setText(bidVolumeText);

            String bidExchangeText = quote.getBidExchanges();
            bidExchange.setText(String.format(exchangesFormat,
                    AppLog.nullToEmpty(bidExchangeText)));

            // The bid separators use GONE when both bid texts are blank. The ask separators below
            // use INVISIBLE, which keeps their space.
            boolean bidXVisible = AppLog.notBlank(bidPriceText) || AppLog.notBlank(bidVolumeText);
            ViewUtils.setVisibleOrGone(bidXS, bidXVisible);
            ViewUtils.setVisibleOrGone(bidXT, bidXVisible);

            CharSequence askPriceText = ViewUtils.formatPrice(quote.getAskPrice(), quote.getPriceFormat());
            String askVolumeText = LocaleConfig.formatSize(quote.getAskSize());
            askPriceS.setText(askPriceText);
            askPriceT.setText(askPriceText);
            askVolumeS.setText(askVolumeText);
            askVolumeT.setText(askVolumeText);

            String askExchangeText = quote.getAskExchanges();
            askExchange.setText(String.format(exchangesFormat,
                    AppLog.nullToEmpty(askExchangeText)));

            // The containers show only when links are enabled and at least one side has a
            // non-blank exchange text. For example, a bid exchange with a blank ask exchange still
            // shows both containers.
            int exchangeVisibility = exchangeLinksEnabled &&
                    (AppLog.notBlank(bidExchangeText) || AppLog.notBlank( askExchangeText )) ? View.VISIBLE : View.GONE;
            bidExchangeContainer.setVisibility(exchangeVisibility);
            askExchangeContainer.setVisibility(exchangeVisibility);

            boolean askXVisible = AppLog.notBlank(askPriceText) || AppLog.notBlank(askVolumeText);
            askXS.setVisibility( askXVisible ? View.VISIBLE : View.INVISIBLE );
            askXT.setVisibility( askXVisible ? View.VISIBLE : View.INVISIBLE );

            // Uses the stored contract, which applyQuoteData assigns before the base panel
            // processes the quote.
            boolean bondDataAllowed = ContractDetailsActivity2.isBondDataAllowed( contract.getSecType() );
            ViewUtils.setVisibleOrHidden(lastYieldContainer, bondDataAllowed);
            ViewUtils.setVisibleOrHidden(bidYieldContainer, bondDataAllowed);
            ViewUtils.setVisibleOrHidden(askYieldContainer, bondDataAllowed);
            if (bondDataAllowed) {
                lastYieldValue.setText(quote.lastYield());
                bidYieldValue.setText(quote.bidYield());
                askYieldValue.setText(quote.askYield());
            }
        } else {
            setBidAskVisibility(View.GONE);
        }
    }

    /**
     * With no last, bid or ask price, EXIT_UNTIL_COLLAPSED is cleared from the panel's scroll
     * flags, and it is set again once any price returns. The root's layout params must be
     * AppBarLayout.LayoutParams for the cast to succeed.
     */
    private void updateAppBarScroll(OrderRecord quote) {
        final boolean priceOrBidOrAskAvailable = quote.getLastPrice() != null || quote.getBidPrice() != null || quote.getAskPrice() != null;

        if( !priceOrBidOrAskAvailable ) {
            if ( scrollFlagsEnabled ) {
                scrollFlagsEnabled = false;
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) rootView.getLayoutParams();
                layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
                rootView.requestLayout();
            }
        } else if ( !scrollFlagsEnabled ) {
            scrollFlagsEnabled = true;
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) rootView.getLayoutParams();
            layoutParams.setScrollFlags(layoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            rootView.requestLayout();
        }
    }

    /**
     * One listener serves the refresh text, the snapshot label and the details icon.
     */
    public void setSnapshotClickListener(View.OnClickListener listener) {
        snapshotRefreshText.setOnClickListener( listener );
        snapshotLabel.setOnClickListener(listener);
        detailsIcon.setOnClickListener(listener);
    }

    public void setBondReportClickListener(View.OnClickListener listener) {
        bondReportLabel.setOnClickListener(listener);
    }

    /** Shows or hides the whole panel (View's visibility constants). */
    public void setPanelVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    /** A long press on the panel copies the contract's line. */
    public void setCopyClickListener(View.OnClickListener listener) {
        // Returning true consumes the long press, so it is not passed on to other handlers.
        rootView.setOnLongClickListener(v -> {
            listener.onClick(v);
            return true;
        });
    }

    public void setSearchClickListener(View.OnClickListener listener) {
        searchIcon.setOnClickListener( listener );
    }

    /**
     * Opens activity dialog 162. It is attached only while the info icon is enabled.
     */
    private View.OnClickListener bondDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.showDialog( 162 );
        }
    };

    /**
     * Posted to the UI thread because it touches views and is also run from refreshRunnable.
     * Before any quote, request stays true, so the snapshot icon and label are enabled.
     */
    public void updateSnapshotAvailability() {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                boolean request = true;
                if( contract != null ) {
                    request = requestSnapshot( findContractSnapshot() );
                    // Refresh, hidden while the animation ran, shows again once a snapshot may be asked for
                    if( snapshotMode && request ) {
                        ViewUtils.setViewsVisible( true, snapshotRefreshIcon, snapshotRefreshText );
                    }
                }
                snapshotIcon.setEnabled( request );
                snapshotLabel.setEnabled( request );
            }
        } );
    }

    /**
     * In snapshot mode this starts the colour animation at once, with refreshRunnable as its
     * callback. Otherwise the label shows the loading text. The price-type text is cleared in both
     * cases.
     */
    public void showSnapshotLoading() {
        if( snapshotMode ) {
            snapshotLabel.setText("");
            animation.startDelayed( 0L, refreshRunnable );
        } else {
            snapshotLabel.setText(R.string.LOADING);
        }

        lastPriceTypeS.setText("");
    }

    /** A record's update (the ticket's) shows its whole quote, as contract details applies it. */
    @Override
    public void updateFromRecord( OrderRecord record ) {
        // A null record is ignored. Otherwise the quote type comes from the display rule computed
        // for the record and its exchange.
        if( record != null ) {
            applyQuoteData( record, atws.config.ConfigItemsHelper.displayRuleId( record, record.getExchange(), false ) );
        }
    }

    /**
     * Quote types 4 and 2 only show a message and return. contract, contractType and
     * tradingExchange then keep the values from the previous quote.
     */
    @Override
    public void applyQuoteData( final OrderRecord quote, int quoteType ) {
        if( quoteType == 4 ) {
            String text = AppHolder.instance().isDelayedDataMode() ?
                    ResourceStrings.getString( R.string.NO_DELAYED_DATA ):
                    ResourceStrings.getString( R.string.NO_DATA );
            showPriceMessage( text, false );
            lastDataType = quoteType;
            return;
        } else if( quoteType == 2 ) {
            showPriceMessage( "???", false );
            lastDataType = quoteType;
            return;
        }

        // Set before the base call, so the overrides and findContractSnapshot see the new record.
        contract = quote;
        if (snapshotMode && QsSessionManager.isQsSession( quote ) ) {
            updateSnapshotAvailability();
        }
        contractType = quote.getContractKey();
        tradingExchange = quote.getExchange();

        super.applyQuoteData(quote, quoteType);

        lastDataType = quoteType;

        // Runs after the base call so the description reflects the newly stored contract.
        updateDescription();
    }

    /**
     * Outside snapshot mode this is always true, so callers treat the snapshot as available.
     */
    private boolean requestSnapshot( OrderRecord contractSnap ) {
        return snapshotMode ? animation.requestSnapshot( contractSnap, refreshRunnable ) : true;
    }

    /**
     * The root view must be a TwsCollapsingLayout for the cast to succeed.
     */
    public void setCollapsingState( boolean collapsed, boolean animate ) {
        ( (TwsCollapsingLayout)rootView ).setCollapsed( collapsed, animate );
    }

    /**
     * Static, so it holds no reference to the panel. It finds its own bid/ask views under the
     * given root and resolves the theme colours once at construction.
     */
    private static class BidAskColorAnimation extends ViewAnimation {
        private final int buyColor;
        private final int sellColor;
        private final int snapshotBgColor;
        private final int buyStartColor;
        private final int sellStartColor;
        private final int primaryTextColor;
        private final int secondaryTextColor;

        private final View bidBackground;
        private final View askBackground;
        private final TextView bidPrice;
        private final TextView bidVolume;
        private final TextView bidX;
        private final TextView bidLabel;
        private final TextView bidPriceSecondary;
        private final TextView askPrice;
        private final TextView askVolume;
        private final TextView askX;
        private final TextView askLabel;
        private final TextView askPriceSecondary;

        BidAskColorAnimation( View view ) {
            super( view );

            bidBackground = view.findViewById( R.id.bidBackgroundS );
            askBackground = view.findViewById( R.id.askBackgroundS );
            bidPrice = (TextView) view.findViewById( R.id.bidPriceS );
            bidVolume = (TextView) view.findViewById( R.id.bidVolumeS );
            bidX = (TextView) view.findViewById( R.id.bidXS );
            bidLabel = (TextView) view.findViewById( R.id.bidLabelS );
            bidPriceSecondary = (TextView) view.findViewById( R.id.bidPriceT );
            askPrice = (TextView) view.findViewById( R.id.askPriceS );
            askVolume = (TextView) view.findViewById( R.id.askVolumeS );
            askX = (TextView) view.findViewById( R.id.askXS );
            askLabel = (TextView) view.findViewById( R.id.askLabelS );
            askPriceSecondary = (TextView) view.findViewById( R.id.askPriceT );

            buyColor = ViewUtils.resolveColor( view, R.attr.buy_blue_5 );
            sellColor = ViewUtils.resolveColor( view, R.attr.common_red_5 );
            snapshotBgColor = ViewUtils.resolveColor( view, R.attr.request_snapshot_progress_bg );

            buyStartColor = ViewUtils.resolveColor( view, R.attr.buy_blue_100 );
            sellStartColor = ViewUtils.resolveColor( view, R.attr.common_red_100 );
            primaryTextColor = ViewUtils.resolveColor( view, R.attr.primary_text );
            secondaryTextColor = ViewUtils.resolveColor( view, R.attr.secondary_text );
        }

        /**
         * blendARGB mixes each channel linearly by interpolatedTime. At 0 the backgrounds are the
         * buy/sell colours, at 1 they are the snapshot background, and at 0.5 each channel lies
         * halfway between. The text moves from the light buy/sell shades to the primary text
         * colour, and the labels move to the secondary text colour.
         */
        @Override
        protected void applyTransformation( float interpolatedTime, Transformation t ) {
            super.applyTransformation( interpolatedTime, t );

            int bidBgColor = ColorUtils.blendARGB( buyColor, snapshotBgColor, interpolatedTime );
            int askBgColor = ColorUtils.blendARGB( sellColor, snapshotBgColor, interpolatedTime );
            bidBackground.setBackgroundColor( bidBgColor );
            askBackground.setBackgroundColor( askBgColor );

            int bidTextColor = ColorUtils.blendARGB( buyStartColor, primaryTextColor, interpolatedTime );
            int askTextColor = ColorUtils.blendARGB( sellStartColor, primaryTextColor, interpolatedTime );
            int bidLabelColor =  ColorUtils.blendARGB( buyStartColor, secondaryTextColor, interpolatedTime );
            int askLabelColor =  ColorUtils.blendARGB( sellStartColor, secondaryTextColor, interpolatedTime );

            bidPrice.setTextColor( bidTextColor );
            bidVolume.setTextColor( bidTextColor );
            bidX.setTextColor( bidTextColor );
            bidLabel.setTextColor( bidLabelColor );
            bidPriceSecondary.setTextColor( bidTextColor );

            askPrice.setTextColor( askTextColor );
            askVolume.setTextColor( askTextColor );
            askX.setTextColor( askTextColor );
            askLabel.setTextColor( askLabelColor );
            askPriceSecondary.setTextColor( askTextColor );
        }

        /**
         * Reuses the transformation at time 1, so the final colours match the last animation frame
         * exactly.
         */
        @Override
        protected void applyFinalColors() {
            super.applyFinalColors();
            applyTransformation( 1.0F, null );
        }
    }

    /**
     * Passed to the animation in showSnapshotLoading and requestSnapshot. As an instance field
     * initializer it is already set when the constructor body runs.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateSnapshotAvailability();
        }
    };

    /**
     * Inner, non-static class, so it can read the panel's views and highLowVisible on every layout
     * pass.
     */
    private class OverlapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            hideOverlappingLabels();
            alignPriceTags();
        }

        /**
         * Compares edges in layout pixels, mirrored for right-to-left layouts. For example, in
         * left-to-right, if change ends at 240, percent ends at 300 and high/low starts at 280,
         * then 280 < 300 and the panel becomes INVISIBLE.
         */
        private void hideOverlappingLabels() {
            //Firstly, hide or show High Low Label depends on overlaps with Change and % labels
            boolean overlapHighLow = false;
            if (ViewUtils.isRtl()) {
                if (highLowPanel.getRight() > Math.min(changeS.getLeft(), changePercentS.getLeft())) {
                    overlapHighLow = true;
                }
            } else {
                if (highLowPanel.getLeft() < Math.max(changeS.getRight(), changePercentS.getRight())) {
                    overlapHighLow = true;
                }
            }
            if (overlapHighLow) {
                highLowPanel.setVisibility( View.INVISIBLE );
            } else if (highLowVisible) {
                highLowPanel.setVisibility( View.VISIBLE );
            }

            //Secondly, hide or show Ask and Bid labels
            if( askLabelS.getVisibility() != View.GONE ) {
                boolean hideAskLabel;
                if( ViewUtils.isRtl() ) {
                    hideAskLabel = askVolumeS.getLeft() < askLabelS.getRight();
                } else {
                    hideAskLabel = askVolumeS.getRight() > askLabelS.getLeft();
                }
                askLabelS.setVisibility( hideAskLabel ? View.INVISIBLE : View.VISIBLE );
                askYieldLabel.setVisibility(hideAskLabel ? View.INVISIBLE : View.VISIBLE);
                boolean hideBidLabel;
                if( ViewUtils.isRtl() ) {
                    hideBidLabel = bidVolumeS.getRight() > bidLabelS.getLeft();
                } else {
                    hideBidLabel = bidVolumeS.getLeft() < bidLabelS.getRight();
                }
                bidLabelS.setVisibility( hideBidLabel ? View.INVISIBLE : View.VISIBLE );
                bidYieldLabel.setVisibility(hideBidLabel ? View.INVISIBLE : View.VISIBLE);
            }
        }

        /**
         * Detects whether bidPriceT overlaps changePercentT horizontally. It then swaps the tags
         * on bidPriceS and askPriceS between the "transparent" tag and the T views' tags,
         * requesting a layout so the new tags are picked up.
         */
        private void alignPriceTags() {
            //Set invisible tag
            final String invisibleTag = "transparent";
            boolean composedPrice;
            if( ViewUtils.isRtl() ) {
                composedPrice = changePercentT.getLeft() < bidPriceT.getRight();
            } else {
                composedPrice = bidPriceT.getLeft() < changePercentT.getRight();
            }

            if( composedPrice ) {
                // Tags are compared with equals, so bidPriceS must carry a non-null tag from the
                // layout. The comparison makes tags and layout change only on a state transition,
                // not on every layout pass.
                if( bidPriceS.getTag().equals( bidPriceT.getTag() ) ) {
                    //Set invisible tags to both views
                    bidPriceS.setTag( invisibleTag );
                    askPriceS.setTag( invisibleTag );
                    bidPriceS.requestLayout();
                    askPriceS.requestLayout();
                }
            } else if( !bidPriceS.getTag().equals( bidPriceT.getTag() ) ) {
                bidPriceS.setTag( bidPriceT.getTag() );
                askPriceS.setTag( askPriceT.getTag() );
                bidPriceS.requestLayout();
                askPriceS.requestLayout();
            }
        }
    }
}
