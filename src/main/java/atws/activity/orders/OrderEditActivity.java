/*
 * Runs the order ticket, which creates a new order or edits a placed one for the contract passed
 * in the launch intent extras. onCreateGuarded reads the extras and any saved bundle, builds the
 * views, and obtains the shared OrderSubscription through getSubscription. Order rules arrive
 * through processOrderRules and are applied to the OrderEntryDataHolder on the UI thread, while
 * market data reaches updateFromRecord and updateFromRecordUi. User actions on the sliders and
 * buttons go through m_sliderListener, m_buttonListener and m_orderTransmitTask to transmitOrder,
 * which submits createOrderRequest through Control. Nearly every state change ends in
 * checkButtons, which decides which transmit, modify, cancel and preview controls are shown. UI
 * state survives recreation through OrderEditState and bundle keys written in
 * onSaveInstanceStateGuarded and read back in onCreateGuarded and onResumeGuarded.
 */
package atws.activity.orders;

import app.orders.CancelOrderProcessor;
import app.orders.ContractOrder;
import trading.InitialOrderType;
import trading.MuniInfo;
import app.orders.Order;
import app.orders.OrderAttachType;
import app.orders.OrderError;
import app.orders.OrderRequest;
import app.orders.OrderRulesHolder;
import app.orders.OrderStatus;
import app.orders.OrderView;
import orders.preview.OrderPreview;

import account.Account;
import account.AccountManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import utils.AppLog;
import utils.CryptoUtils;
import util.Timer2;

import atws.activity.base.BaseActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails.ContractDetailsController;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.LegsSection;
import atws.activity.menu.NavigableActivity;
import atws.activity.performance.PerformanceDetailsHeader;
import atws.activity.performance.PerformanceDetailsWebAppSubscription;
import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.trades.TradingSettingsActivity;
import atws.activity.webdrv.section.WebViewProvider;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.activity.alerts.DialogFactory;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.activity.order.ErrorDialog;
import atws.shared.activity.order.OrderCapabilities;
import atws.shared.activity.order.OrderDataParcelFactory;
import atws.shared.activity.order.OrderEntryDataHolder;
import atws.shared.activity.order.OrderRow;
import atws.shared.activity.order.TableModel;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.app.AppHolder;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartTraderPanel;
import atws.shared.chart.OrderPriceType;
import atws.shared.dialog.MessageDialogBase;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.dialog.YesNoDialog;
import atws.shared.history.recentvisited.RecentVisitedDatabase;
import atws.shared.history.recentvisited.RecentVisitedEntry;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentAccess;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.LegsHeader;
import atws.shared.ui.component.RoundFrameLayout;
import atws.shared.ui.component.TwsSlider;
import atws.shared.ui.table.TableAdapter;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ViewUtils;

import webapp.WebAppComponentType;

import columns.ColumnIds;
import columns.ColumnSpec;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import search.result.SearchResultItem;
import common.graphics.Colors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import messages.InvalidDataException;

import model.ActivityModel;
import contract.ContractInfo;
import contract.ContractInfo2;
import contract.ExchangeInfo;

import app.control.Control;
import utils.HttpTransport;
import app.control.LinksCache;
import app.control.MarketDataUtils;
import app.control.OffsetValue;
import app.control.OrderRecord;

import org.json.JSONObject;

import linkmodel.LinkItem;
import links.LinksCallback;

public class OrderEditActivity extends BaseWitchChildOrdersActivity<OrderSubscription> implements NavigableActivity, ManualCancelController.ManualCancelCallbacks, WebViewProvider, PortfolioViewportHost, ConfigItemsHost, OrderCapabilities, ChartTraderPanel, RecordUpdateListener
{
    /**
     * Base market data columns built in the static block. onResumeGuarded and
     * setSnapshotListenerIfNeeded each pass it to a new ColumnSpec before adding their own
     * columns.
     */
    private static final ColumnSpec FLAGS;
    /**
     * Fragment tag of the manual cancel time dialog. onCreateGuarded looks a dialog up under this
     * same literal so that one restored after recreation gets wired to this instance.
     */
    public static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTimeTag";
    /**
     * Fragment tag for the cancel-all time dialog. showManualCancelAllTimeDialog shows the dialog
     * under it, and onCreateGuarded finds it again after recreation.
     */
    private static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTimeTag";
    /**
     * Tag that lets showFractionalSharesHelpDialog reuse a sheet already in the fragment manager
     * instead of adding a second one.
     */
    private static final String FRAC_SHARES_HELP_TAG = "fracSharesHelp";
    private static final String MIDPRICE_HELP_TAG = "midPriceHelp";
    /**
     * Bundle keys for the saved order ID, the order parcel and the local order ID. onCreateGuarded
     * and onSaveInstanceStateGuarded write some of them as literals, so the strings must stay
     * equal.
     */
    private static final String ORDER_ID = "ORDER_ID";
    private static final String ORDER_DATA = "ORDER_DATA";
    private static final String LOCAL_ORDER_ID_KEY = "LOCAL_ORDER_ID";
    /**
     * Bundle keys for the two ad-shown flags, written on save and read back in onCreateGuarded.
     */
    private static final String SHARES_AD_SHOWN = "shares_ad_shown";
    private static final String CASH_QTY_AD_SHOWN = "cash_qty_ad_shown";
    private static final int WINDOW_LAYOUT_RES_ID = R.layout.order_entry;
    private TwsSlider m_transmitSlider;
    private TwsSlider m_transmitModifySlider;
    private TwsSlider m_cancelSlider;
    private TwsSlider m_muniPreviewButton;
    private FloatingActionButton m_transmitCancelButton;
    private FloatingActionButton m_previewButton;
    private OrderEntryDataHolder m_dataHolder;
    /**
     * Null while the ticket holds a new order. A zero from the intent is turned into null in
     * onCreateGuarded, and many checks treat null as "not yet placed".
     */
    private Long m_orderId;
    private View m_creditLabel;
    private View m_previewCreditLabel;
    private View m_debitLabel;
    private View m_previewDebitLabel;
    private View m_lmtPriceEditorHolder;
    private ViewGroup m_comboLegDetails;
    private LegsHeader m_legsHeader;
    /**
     * Last formatted legs text. updateFromRecordUi rebuilds the leg rows only when the new text
     * differs from it.
     */
    private String m_lastLegsDescription;
    private AppBarLayout m_pricePanelHolder;
    private OrderEditContractDetails m_pricePanel;
    private ActivityTitleView m_titleViewModel;
    /**
     * Parcelable UI state saved under "atws.act.order.edit_state". A fresh instance is used when
     * the bundle has none.
     */
    private OrderEditState m_orderEditState = new OrderEditState();
    /**
     * Relaunch intent built from the launch extras. The saved order ID and m_mainOrderUpdater
     * write the placed order's ID into it, so a restart after a settings change reopens that
     * order.
     */
    private Intent m_restartIntent;
    @Deprecated()
    private int m_wheelRequestCode;
    @Deprecated()
    private Object m_wheelEditorResult;
    /**
     * Set lazily by getSubscription, which onCreateGuarded calls early on. Most later methods
     * dereference it directly.
     */
    private OrderSubscription m_orderSubscription;
    private SuppressibleDialog m_exitDialog;
    /**
     * Order side, 'B' or 'S'. Any other value leaves the toolbar uncoloured and selects the
     * original title layout.
     */
    private char m_side;
    private OrderRecord m_record;
    private Boolean m_closePosition;
    private ActivityExtras m_contract;
    private SearchResultItem m_contractDetails;
    /**
     * Absolute value of the size extra. Zero means no preset quantity, so getSubscription skips
     * setQuantity.
     */
    private double m_predefinedSize;
    /**
     * Client-side order ID taken from elapsedRealtime. It is kept across recreation so the request
     * built after a rotation carries the same value, and clearFailedOrderState replaces it.
     */
    private String m_localOrderId;
    /**
     * Becomes true on the first layout pass that detects the keyboard, so the price panel
     * collapses once per keyboard appearance rather than on every pass.
     */
    private boolean m_keyboardUp;
    private View m_placeHolder;
    /**
     * Largest root layout height seen so far. It is the baseline for detecting the keyboard.
     */
    private Integer m_initialHeight;
    /**
     * Ensures the recents bookkeeping in updateFromRecordUi runs once per activity instance, after
     * a record with a security type arrives.
     */
    private boolean m_addedToRecents;
    private String m_partitionId;
    /**
     * Order parcel restored from the bundle. onResumeGuarded applies it once and then clears it.
     */
    private OrderDataParcelFactory m_orderData;
    private String m_comboConidex;
    /**
     * Price from the intent, read with Double.MAX_VALUE as the default when absent.
     * applyInitialDominantPriceIfNeeded clears it after applying it to a new order, so it is used
     * once.
     */
    private Double m_initialDominantPrice;
    private InitialOrderType m_initialOrderType;
    /**
     * Theme colours resolved once in onCreateGuarded and reused whenever the side changes or legs
     * are drawn.
     */
    private int m_buyBlueStatusTint;
    private int m_sellRedStatusTint;
    private int m_buyBlue100;
    private int m_sellRed100;
    private int m_buyBg;
    private int m_sellBg;
    private PerformanceDetailsHeader m_performanceDetailsHeader;
    private ContractDetailsWidget m_bondDetailsHeader;
    private ComparableBondsView m_comparableBondsHeader;
    private TextView m_commissionCostsText;
    private SpannableString m_commissionPreviewSpannable;
    private SpannableString m_commissionFreeSpannable;
    private ChartPriceSelectFragment m_chartPriceSelectFragment;
    private View m_chartTraderBtn;
    private TransparentSlidingPaneLayout m_slidingPanel;
    private FrameLayout m_slidingPanelRight;
    private View m_overlay;
    private View m_indicator;
    private View m_tabs;
    /**
     * Whether the chart trader pane is visible. showChartTrader acts only when the requested state
     * differs from this.
     */
    private boolean m_chartTraderShown = false;
    private View m_commissionShadow;

    public boolean sharesAdShown()
    {
        return m_sharesAdShown;
    }

    public void sharesAdShown(boolean sharesAdShown)
    {
        m_sharesAdShown = sharesAdShown;
    }

    private boolean m_sharesAdShown;

    public boolean cashQuantityAdShown()
    {
        return m_cashQuantityAdShown;
    }

    public void cashQuantityAdShown(boolean cashQuantityAdShown)
    {
        m_cashQuantityAdShown = cashQuantityAdShown;
    }

    private boolean m_cashQuantityAdShown;

    protected char side()
    {
        return m_side;
    }

    public OrderRecord record()
    {
        return m_record;
    }

    /**
     * In incomplete-VDR mode this returns Control's contract details record for the same conid
     * instead of the live record. checkButtons feeds the result to the commission indicator.
     */
    public OrderRecord getRecordOrSnapshot()
    {
        if (isIncompleteWithVdr()) {
            return Control.getInstance().getContractDetails(m_record.getConid());
        }
        return m_record;
    }

    public SearchResultItem contractDetails()
    {
        return m_contractDetails;
    }

    public OrderEntryDataHolder dataHolder()
    {
        return m_dataHolder;
    }

    public RecordUpdateListener snapshotListenable()
    {
        return m_snapshotListenable;
    }

    private DrawerLayout getDrawerLayout()
    {
        return navigationDrawer().getDrawerLayout();
    }

    /**
     * Null-safe check that is true only for a valid view whose status counts as finished.
     */
    private boolean isOrderDone(OrderView orderView)
    {
        return (orderView != null) && orderView.isValid() && OrderStatus.isFinished(orderView.getStatus());
    }

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState)
    {
        final OrderEditProvider provider = new OrderEditProvider(this);
        getWindow().setSoftInputMode(19);
        final Intent intent;
        intent = getIntent();
        m_restartIntent = createIntentForRestart();
        m_contract = ActivityExtras.fromIntent(intent);
        // After recreation the OrderEditState and the ad flags come from the bundle. A missing
        // state is logged and the default instance kept.
        if (savedInstanceState != null) {
            final OrderEditState orderEditState = (OrderEditState)savedInstanceState.getParcelable("atws.act.order.edit_state");
            if (orderEditState != null) {
                m_orderEditState = orderEditState;
            } else {
                AppLog.error("OrderEditActivity.onCreateGuarded atws.act.order.edit_state was not found in bundle");
            }
            m_sharesAdShown = savedInstanceState.getBoolean(SHARES_AD_SHOWN);
            m_cashQuantityAdShown = savedInstanceState.getBoolean(CASH_QTY_AD_SHOWN);
        } else {
            m_sharesAdShown = false;
            m_cashQuantityAdShown = false;
        }
        // Side defaults to 'B' when the extra is absent. A side saved in OrderEditState overrides
        // it further down.
        m_side = intent.getCharExtra("atws.act.contractdetails.orderSide", 'B');
        m_comboConidex = intent.getStringExtra("atws.activity.order.open.combo.conid");
        m_initialDominantPrice = intent.getDoubleExtra("atws.act.order.initial_dominant_price", Double.MAX_VALUE);
        final boolean hasInitialPrice;
        // The initial order type is WITH_PRICE when a price extra was passed, for example from a
        // chart tap, and DEFAULT otherwise.
        if (!AppLog.isUnset(m_initialDominantPrice)) {
            hasInitialPrice = true;
        } else {
            hasInitialPrice = false;
        }
        m_initialOrderType = (hasInitialPrice ? InitialOrderType.WITH_PRICE : InitialOrderType.DEFAULT);
        m_record = m_contract.record();
        final String mktDataAvailability = intent.getStringExtra("atws.form.quotes.mktDataAvailability");
        if (AppLog.isNotEmpty(mktDataAvailability)) {
            m_record.setMktDataAvailability(mktDataAvailability);
        }
        setContentView(R.layout.order_entry);
        m_pricePanelHolder = (AppBarLayout)findViewById(R.id.appBarLayout);
        if (isAndroid7OrOlder()) {
            m_pricePanelHolder.setStateListAnimator(null);
        }
        m_buyBlueStatusTint = ViewUtils.getThemeColor(this, R.attr.buy_blue_statusbar);
        m_sellRedStatusTint = ViewUtils.getThemeColor(this, R.attr.common_red_statusbar);
        m_buyBlue100 = ViewUtils.getThemeColor(this, R.attr.buy_blue_100);
        m_sellRed100 = ViewUtils.getThemeColor(this, R.attr.common_red_100);
        m_buyBg = ViewUtils.getThemeColor(this, R.attr.buy_blue_background);
        m_sellBg = ViewUtils.getThemeColor(this, R.attr.common_red_background);
        m_contractDetails = m_contract.getSearchItem();
        final View pricePanelView;
        pricePanelView = findViewById(R.id.pricePanel);
        final ContractInfo2 contractInfo;
        contractInfo = m_contract.getContractInfo2();
        final boolean incompleteWithVdr = isIncompleteWithVdr();
        m_pricePanel = new OrderEditContractDetails(this, pricePanelView, contractInfo, incompleteWithVdr);
        // In incomplete-VDR mode a tap asks the subscription for a snapshot and shows loading, and
        // refreshes the chart, only when the request is accepted. Otherwise the snapshot dialog
        // opens for the current record.
        m_pricePanel.setSnapshotClickListener(v -> {
            if (isIncompleteWithVdr()) {
                if (m_orderSubscription.requestSnapshot()) {
                    m_pricePanel.showSnapshotLoading();
                    if (m_chartPriceSelectFragment != null) {
                        m_chartPriceSelectFragment.refreshChart();
                    }
                }
            } else {
                SnapshotDialog.showForRecord(OrderEditActivity.this, m_record);
            }
        });
        m_pricePanel.setCopyClickListener(v -> ViewUtils.copyText(OrderEditActivity.this, m_record.getCopyText()));
        m_pricePanel.setSearchClickListener(v -> invokeFullSearch());
        final ViewGroup scrollContainer = (ViewGroup)findViewById(R.id.oe_scroll);
        ScrollFlagsLayoutListener listener = new ScrollFlagsLayoutListener(pricePanelView, scrollContainer);
        scrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        // The size sign is dropped; direction comes from the side alone. For example -300 becomes
        // 300.
        m_predefinedSize = Math.abs(intent.getDoubleExtra("atws.act.contractdetails.orderSize", 0.0));
        m_closePosition = intent.getBooleanExtra("atws.act.contractdetails.orderClose", false);
        m_orderId = intent.getLongExtra("atws.act.order.orderId", 0L);
        m_partitionId = intent.getStringExtra("atws.pportfolio.partition.id");
        // A saved order ID is used only when the intent carried none. It is also put into the
        // restart intent so a later restart reopens that placed order.
        if (savedInstanceState != null) {
            m_localOrderId = savedInstanceState.getString("LOCAL_ORDER_ID");
            m_orderData = ((OrderDataParcelFactory)savedInstanceState.getParcelable("ORDER_DATA"));
            if (m_orderId == 0L) {
                m_orderId = savedInstanceState.getLong("ORDER_ID");
                m_restartIntent.putExtra("atws.act.order.orderId", m_orderId);
            }
        }
        // A partition ID saved in OrderEditState takes precedence over the intent extra.
        String partitionId = m_orderEditState.getPartitionId();
        if (AppLog.isNotEmpty(partitionId)) {
            m_partitionId = partitionId;
        }
        // Created only for a fresh ticket, so a recreated ticket keeps the ID it already used.
        if (m_localOrderId == null) {
            m_localOrderId = Long.toString(SystemClock.elapsedRealtime());
        }
        m_dataHolder = new OrderEntryDataHolder(provider);
        m_dataHolder.setEnabled(m_orderEditState.isReady());
        m_dataHolder.setScrollVisible(false);
        m_creditLabel = findViewById(R.id.order_entry_credit_label);
        m_debitLabel = findViewById(R.id.order_entry_debit_label);
        m_previewCreditLabel = findViewById(R.id.order_preview_credit_label);
        m_previewDebitLabel = findViewById(R.id.order_preview_debit_label);
        m_lmtPriceEditorHolder = findViewById(R.id.LmtPriceEditorHolder);
        m_transmitSlider = (TwsSlider)findViewById(R.id.SliderTransmit);
        m_transmitModifySlider = (TwsSlider)findViewById(R.id.SliderTransmitModify);
        m_transmitCancelButton = (FloatingActionButton)findViewById(R.id.ButtonTransmitCancel);
        ViewUtils.tagView(m_transmitCancelButton, null, "TRANSMIT_CANCEL_BTN");
        m_cancelSlider = (TwsSlider)findViewById(R.id.SliderCancel);
        m_previewButton = (FloatingActionButton)findViewById(R.id.ButtonPreview);
        ViewUtils.tagView(m_previewButton, null, "PREVIEW_BTN");
        m_muniPreviewButton = (TwsSlider)findViewById(R.id.MuniPreviewButton);
        // All sliders share one submit listener and both floating buttons share one click
        // listener. Each listener tells its sources apart by view identity.
        m_transmitSlider.setOnSubmitListener(m_sliderListener);
        m_transmitModifySlider.setOnSubmitListener(m_sliderListener);
        m_transmitCancelButton.setOnClickListener(m_buttonListener);
        m_cancelSlider.setOnSubmitListener(m_sliderListener);
        m_previewButton.setOnClickListener(m_buttonListener);
        m_muniPreviewButton.setOnSubmitListener(m_sliderListener);
        // Simple transmit switches the sliders to accessibility mode. The config menu item toggles
        // the same setting later and reapplies it.
        final boolean simpleTransmit = PersistentSettings.instance.isSimpleTransmit();
        m_transmitSlider.setAccessibilityMode(simpleTransmit);
        m_transmitModifySlider.setAccessibilityMode(simpleTransmit);
        m_cancelSlider.setAccessibilityMode(simpleTransmit);
        m_commissionCostsText = ((TextView)findViewById(R.id.commission_costs));
        m_commissionShadow = findViewById(R.id.commission_costs_shadow);
        // A zero char means no side was saved, so the intent side stays.
        char side = m_orderEditState.getSide();
        if (side != '\0') {
            m_side = side;
        }
        // A zero ID marks a new order: the field becomes null and the transmit slider and preview
        // button are set up for it. Otherwise the modify slider is coloured for the placed order.
        if (m_orderId == 0L) {
            m_orderId = null;
            m_dataHolder.configureSlider(m_transmitSlider);
            m_dataHolder.configureFab(m_previewButton);
            checkButtons();
        } else {
            m_dataHolder.resetForNewOrder();
            m_dataHolder.colorizeSlider(m_transmitModifySlider);
        }
        m_dataHolder.setPreviewVisible(m_orderEditState.isEditable());
        m_dataHolder.setCashQtyEditable(m_orderEditState.isFractional());
        m_dataHolder.setAdvancedView(m_orderEditState.isInlinePrice());
        AppLog.log("Order edit (for " + contractInfo.toString() + "). Side: " + m_side, true);
        // Only a real side colours the toolbar and status bar and configures the slider and
        // preview button for that side.
        if (m_side == 'B' || m_side == 'S') {
            getTwsToolbar().setBackgroundColor(('B' == m_side) ? m_buyBg : m_sellBg);
            tintStatusBar(('B' == m_side) ? m_buyBlueStatusTint : m_sellRedStatusTint, false);
            m_dataHolder.setSideChar(m_side);
            m_dataHolder.configureSlider(m_transmitSlider);
            m_dataHolder.configureFab(m_previewButton);
        }
        // Combo contracts inflate the legs section from its stub once. The rows are filled later
        // by updateFromRecordUi.
        if (m_contract.getContractInfo2().isCombo()) {
            final ViewStub viewStub = (ViewStub)findViewById(R.id.combo_legs_holder);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.order_entry_legs);
                final View legsView = viewStub.inflate();
                m_legsHeader = new LegsHeader(legsView, R.id.legs_description, R.id.legs_description, ResourceStrings.getString(R.string.LEGS_HEADER), m_orderEditState.isLegsExpanded());
                m_comboLegDetails = ((LinearLayout)findViewById(R.id.legs_description));
            }
        }
        inflatePerformanceDetailsIfNeeded();
        inflateBondDetailsIfNeeded();
        inflateComparableBondsIfNeeded();
        final FrameLayout frameLayout = (FrameLayout)getTwsToolbar().getTitleView();
        final Spinner spinner = (Spinner)frameLayout.getChildAt(0);
        final String buyOrder = ResourceStrings.getString(R.string.BUY_ORDER);
        final String buyLabel = buyOrder + " ";
        final String sellOrder = ResourceStrings.getString(R.string.SELL_ORDER);
        final String sellLabel = sellOrder + " ";
        // The labels carry a trailing space, and both the initial selection and the listener find
        // positions through getPosition on these exact strings.
        final ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.order_header_text, new String[] { buyLabel, sellLabel });
        arrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        if (m_side == 'B') {
            spinner.setSelection(arrayAdapter.getPosition(buyLabel));
        }
        else if (m_side == 'S') {
            spinner.setSelection(arrayAdapter.getPosition(sellLabel));
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                m_dataHolder.focusQuantity();
                char newSide;
                if (position == arrayAdapter.getPosition(buyLabel)) {
                    newSide = 'B';
                }
                else {
                    newSide = 'S';
                }
                if (newSide == m_side) {
                    return;
                }
                if (m_side == 'B' || m_side == 'S') {
                    AppLog.log("Order edit (for " + contractInfo.toString() + "). Side changed. New side: " + newSide + ". Old side: " + m_side, true);
                    m_side = newSide;
                    getTwsToolbar().setBackgroundColor(('B' == m_side) ? m_buyBg : m_sellBg);
                    tintStatusBar(('B' == m_side) ? m_buyBlueStatusTint : m_sellRedStatusTint, false);
                    m_dataHolder.setPreviewShown(false);
                    m_dataHolder.setSideChar(m_side);
                    m_orderSubscription.setSide(m_side);
                    m_dataHolder.configureSlider(m_transmitSlider);
                    m_dataHolder.configureFab(m_previewButton);
                    m_titleViewModel.setDescription(m_titleViewModel.getTitle(), m_side);
                    onQuantityChanged(m_dataHolder.getCurrentPrice());
                    checkLimitPriceCreditDebitLabel();
                    reRequestOrderRulesOnSideChange();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });
        m_titleViewModel = new ActivityTitleView(frameLayout, m_pricePanelHolder, getTwsToolbar().getSearchView());
        m_titleViewModel.setLabelText(ResourceStrings.getString(R.string.ORDER_STATUS));
        m_titleViewModel.setDescription(m_contract.getContractInfo2().getDisplayName(), m_side);
        // The sameRecord extra decides whether the subscription auto-adjusts. The restart intent
        // always sets it to true.
        final OrderSubscription subscription = getSubscription();
        subscription.setAutoAdjust(intent.getBooleanExtra("atws.activity.orders.sameRecord", false));
        (m_exitDialog = new SuppressibleDialog(this, 20)).setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_LEAVE);
        updateExitDialog(null);
        m_placeHolder = findViewById(R.id.placeholder);
        final View buttonsPanel = findViewById(R.id.order_edit_buttons);
        // The placeholder's height tracks the buttons panel below its slider top. For example, a
        // panel 200 px tall with the slider at 40 px gives 160 px, so scrolled content is not
        // hidden behind the buttons.
        buttonsPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                final int h = bottom - top - m_transmitSlider.getTop();
                if (m_placeHolder.getLayoutParams().height != h) {
                    m_placeHolder.getLayoutParams().height = h;
                    m_placeHolder.requestLayout();
                }
            }
        });
        final ViewGroup rootLayout = (ViewGroup)findViewById(R.id.root_layout);
        // Detects the soft keyboard by height. The baseline grows to the tallest height seen, and
        // a shrink of more than 15% counts as the keyboard being up.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (m_initialHeight == null || (m_initialHeight < rootLayout.getHeight())) {
                    m_initialHeight = rootLayout.getHeight();
                    AppLog.log("initialHeight=" + String.valueOf(m_initialHeight), true);
                }
                final int height = rootLayout.getHeight();
                // With a baseline of 2000 px, a height of 1800 gives 2070 and the panel shows. A
                // height of 1600 gives 1840, below 2000, so the keyboard is treated as up and the
                // panel is hidden.
                final boolean showButtonsPanel = m_initialHeight <= height * 1.15;
                if (AppLog.isDebugEnabled()) {
                    AppLog.log("initialHeight=" + String.valueOf(m_initialHeight) + "; rootLayoutHeight=" + height + " -> showButtonsPanel=" + showButtonsPanel, true);
                }
                if (showButtonsPanel) {
                    if (m_chartTraderShown) {
                        updateChartSize();
                    }
                    // Showing is posted to the next frame, while hiding happens at once in the
                    // other branch, so the panel never lies over a keyboard that is still closing.
                    buttonsPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.setVisibleIf(buttonsPanel, showButtonsPanel);
                            if (m_chartTraderShown) {
                                ViewUtils.setVisibleIf(m_chartTraderBtn, !showButtonsPanel);
                            }
                        }
                    });
                    m_keyboardUp = false;
                }
                else {
                    AppLog.warn("Keyboard up - don't show the submit slider");
                    ViewUtils.setVisibleIf(buttonsPanel, showButtonsPanel);
                    if (m_chartTraderShown) {
                        final View currentFocus = getCurrentFocus();
                        // While the keyboard is up, the chart trader button shows only when the
                        // focused view carries the chart-trader-capable tag.
                        ViewUtils.setVisibleIf(m_chartTraderBtn, currentFocus != null && ResourceStrings.getString(R.string.CHART_TRADER_CAPABLE_TAG).equals(currentFocus.getTag()));
                    }
                    if (getCurrentFocus() != null && !m_keyboardUp) {
                        m_pricePanelHolder.setExpanded(false);
                        m_keyboardUp = true;
                    }
                    if (m_chartTraderShown) {
                        updateChartSize();
                    }
                    else {
                        ViewUtils.setVisibleIf(m_chartTraderBtn, false);
                    }
                }
            }
        });
        final String userName = Control.getInstance().getUserName();
        final TextView textView = (TextView)findViewById(R.id.watermark_text);
        // The user name is drawn as an uppercase watermark. An empty name hides the view.
        if (AppLog.isNotEmpty(userName)) {
            textView.setText(userName.toUpperCase());
        }
        else {
            textView.setVisibility(View.GONE);
        }
        initOrders();
        // A subscription that survived recreation may already hold child orders, which are then
        // bound to the list at once.
        final ContractDetailsController childOrders = subscription.getContractDetails();
        if (childOrders != null) {
            initOrdersList(childOrders.getModel());
        }
        updateOrdersTableHeight();
        final boolean pricePanelVisible = Control.getInstance().getReadOnlyState().isPricePanelVisible();
        m_pricePanel.setPanelVisibility(pricePanelVisible ? 0 : 8);
        if (m_titleViewModel != null) {
            m_titleViewModel.setTitleVisible(pricePanelVisible);
        }
        // Chart trader visibility follows the read-only setting. On a fresh start the sliding pane
        // is then put in its opened state.
        showChartTrader(Control.getInstance().getReadOnlyState().isChartTraderEnabled());
        if (m_slidingPanel != null && savedInstanceState == null) {
            closeRightPanel();
        }
        // Dialog fragments restored after recreation are found by tag and given callbacks bound to
        // this instance.
        final ManualCancelTimeDialog manualCancelTimeDialog = (ManualCancelTimeDialog)getSupportFragmentManager().findFragmentByTag("manualCancelTimeTag");
        if (manualCancelTimeDialog != null) {
            new ManualCancelController(this).wireDialog(manualCancelTimeDialog);
        }
        final ManualCancelTimeDialog manualCancelTimeDialog2 = (ManualCancelTimeDialog)getSupportFragmentManager().findFragmentByTag("manualCancelAllTimeTag");
        if (manualCancelTimeDialog2 != null) {
            setCancelTimeDialogListener(manualCancelTimeDialog2, manualCancelAllTimeRunnable(manualCancelTimeDialog2));
        }
        // Each span starts right after the label and runs to the end of the text. For a label of
        // 10 characters, characters 10 onward, the space and the added word, get the style or
        // accent colour.
        final String commissionCosts = ResourceStrings.getString(R.string.COMMISSION_COSTS);
        m_commissionFreeSpannable = new SpannableString(commissionCosts + " " + ResourceStrings.getString(R.string.FREE));
        m_commissionFreeSpannable.setSpan(new StyleSpan(1), commissionCosts.length(), m_commissionFreeSpannable.length(), 33);
        m_commissionPreviewSpannable = new SpannableString(commissionCosts + " " + ResourceStrings.getString(R.string.PREVIEW_TO_ESTIMATE));
        m_commissionPreviewSpannable.setSpan(new ForegroundColorSpan(ViewUtils.getThemeColor(this, R.attr.colorAccent)), commissionCosts.length(), m_commissionPreviewSpannable.length(), 33);
        // Post-trade links are requested ahead of time when that feature is on. The callbacks only
        // log.
        if (Control.getInstance().getReadOnlyState().isPostTradeLinksEnabled()) {
            postTradeLinksRequest();
        }
    }

    @Override
    protected void onRestoreInstanceStateGuarded(final Bundle bundle) {
        super.onRestoreInstanceStateGuarded(bundle);
        // After restoration the pane goes back to the opened state unless the chart trader was
        // showing when saved.
        if (m_slidingPanel != null && !m_orderEditState.isChartTraderShown()) {
            closeRightPanel();
        }
    }

    @Override
    protected void initOrdersList(final LiveOrdersModel liveOrdersHolder) {
        // The observer is registered only when an adapter appears for the first time, so repeated
        // calls do not register it twice. A registration failure is logged and otherwise ignored.
        final boolean hadAdapter = adapter() != null;
        super.initOrdersList(liveOrdersHolder);
        final TableAdapter adapter = adapter();
        if (adapter != null && !hadAdapter) {
            try {
                adapter.registerDataSetObserver(m_childOrdersObserver);
            }
            catch (Exception ex) {
                AppLog.logException(ex);
            }
        }
    }

    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
        // A chart fragment attached after recreation is linked to the chart listener the surviving
        // subscription still holds.
        if (fragment instanceof ChartPriceSelectFragment) {
            m_chartPriceSelectFragment = (ChartPriceSelectFragment)fragment;
            final OrderSubscription locateSubscription = locateSubscription();
            if (locateSubscription != null) {
                final LiveOrdersChartPage chartSubscription = locateSubscription.getOrderEditListener();
                if (chartSubscription != null) {
                    m_chartPriceSelectFragment.setSubscription(chartSubscription);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the subscription has no chart listener yet it takes the fragment's. Otherwise the
        // fragment is pointed at the existing one, so exactly one listener is shared.
        if (m_chartPriceSelectFragment != null) {
            final OrderSubscription subscription = getSubscription();
            final LiveOrdersChartPage chartSubscription = subscription.getOrderEditListener();
            if (chartSubscription == null) {
                subscription.setOrderEditListener(m_chartPriceSelectFragment.getSubscription());
            }
            else {
                m_chartPriceSelectFragment.setSubscription(chartSubscription);
            }
        }
    }

    @Override
    public void closeRightPanel() {
        // Calls openPane on the sliding layout. The back handler and onCreateGuarded use this to
        // return to the pane's opened state.
        if (m_slidingPanel != null) {
            m_slidingPanel.openPane();
        }
    }
    
    /**
     * Copies the launch extras a relaunch needs and forces sameRecord to true. It reads
     * getIntent().getExtras() without a null check, so the ticket must be launched with extras.
     */
    private Intent createIntentForRestart() {
        final Intent intent = new Intent(this, OrderEditActivity.class);
        final Bundle extras = getIntent().getExtras();
        intent.putExtra("atws.contractdetails.data", (ActivityExtras)extras.getParcelable("atws.contractdetails.data"));
        intent.putExtra("atws.act.contractdetails.orderSize", extras.getDouble("atws.act.contractdetails.orderSize"));
        intent.putExtra("atws.act.contractdetails.orderSide", extras.getChar("atws.act.contractdetails.orderSide"));
        intent.putExtra("atws.act.contractdetails.orderClose", extras.getBoolean("atws.act.contractdetails.orderClose"));
        intent.putExtra("atws.activity.orders.sameRecord", true);
        intent.putExtra("atws.form.quotes.mktDataAvailability", extras.getString("atws.form.quotes.mktDataAvailability"));
        intent.putExtra("atws.act.contractdetails.orderOrigin", extras.getString("atws.act.contractdetails.orderOrigin"));
        intent.putExtra("atws.act.order.orderId", extras.getLong("atws.act.order.orderId", 0L));
        final String comboConid = extras.getString("atws.activity.order.open.combo.conid");
        // Combo conid and partition are copied only when non-empty, so a relaunch does not gain
        // empty extras.
        if (AppLog.isNotEmpty(comboConid)) {
            intent.putExtra("atws.activity.order.open.combo.conid", comboConid);
        }
        final String partitionId = extras.getString("atws.pportfolio.partition.id");
        if (AppLog.isNotEmpty(partitionId)) {
            intent.putExtra("atws.pportfolio.partition.id", partitionId);
        }
        return intent;
    }
    
    private void inflatePerformanceDetailsIfNeeded() {
        // Inflation is skipped once the container exists, because updateFromRecordUi calls this on
        // every record update.
        if (PerformanceDetailsWebAppSubscription.isAllowed(m_record.getMktDataAvailability()) && this.findViewById(R.id.performance_details_container) == null) {
            final ViewStub viewStub = (ViewStub)this.findViewById(R.id.performance_details);
            if (viewStub != null) {
                final String title = ResourceStrings.getString(R.string.PERFORMANCE_DETAILS);
                viewStub.setLayoutResource(R.layout.performance_details);
                final View detailsView = viewStub.inflate();
                final PerformanceDetailsWebViewWrapper webViewWrapper = new PerformanceDetailsWebViewWrapper(detailsView, this);
                m_performanceDetailsHeader = new PerformanceDetailsHeader(webViewWrapper, detailsView, R.id.web_app_container, R.id.tws_web_view, title, m_orderEditState.isPerformanceDetailsExpanded());
                this.getSubscription().updatePerformanceDetails();
            }
        }
    }

    /**
     * Bond tickets get a bond details section inflated once. It is filled from m_record now and
     * refreshed by updateFromRecordUi.
     */
    private void inflateBondDetailsIfNeeded() {
        if (ContractInfo.BOND.matches(this.record().getSecType()) && this.findViewById(R.id.bond_details_container) == null) {
            final ViewStub viewStub = (ViewStub)findViewById(R.id.bond_details_stub);
            if (viewStub != null) {
                final String title = ResourceStrings.getString(R.string.BOND_DETAILS);
                viewStub.setLayoutResource(R.layout.bond_details);
                final View detailsView = viewStub.inflate();
                m_bondDetailsHeader = new ContractDetailsWidget(this, detailsView, R.id.bond_data_column1, R.id.bond_details_container, title, m_orderEditState.isBondDetailsExpanded());
                m_bondDetailsHeader.setDetailsData(m_record);
            }
        }
    }

    /**
     * Bond tickets also get a comparable bonds section once. Its data is bound when order rules
     * arrive.
     */
    private void inflateComparableBondsIfNeeded() {
        if (ContractInfo.BOND.matches(this.record().getSecType()) && this.findViewById(R.id.comparable_bonds_container) == null) {
            final ViewStub viewStub = (ViewStub)findViewById(R.id.comparable_bonds_stub);
            if (viewStub != null) {
                final String title = ResourceStrings.getString(R.string.COMPARABLE_BONDS);
                viewStub.setLayoutResource(R.layout.comparable_bonds);
                m_comparableBondsHeader = new ComparableBondsView(this, viewStub.inflate(), R.id.comparable_bonds_holder, R.id.comparable_bonds_container, title, m_orderEditState.isComparableBondsExpanded());
            }
        }
    }

    /**
     * Row state is reset and the performance web view destroyed whenever the ticket stops being
     * visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (m_dataHolder != null) {
            m_dataHolder.resetAllRows();
        }
        if (m_performanceDetailsHeader != null) {
            final PerformanceDetailsWebViewWrapper webViewWrapper = m_performanceDetailsHeader.getWebViewWrapper();
            if (webViewWrapper != null) {
                webViewWrapper.destroy();
            }
        }
    }

    @Override
    protected void setupNavMenuClickListener()
    {
        // The toolbar navigation icon is routed through onKeyDown as a back press, so it passes
        // the same pane and exit checks.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OrderEditActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
    }

    @Override
    protected void onResumeGuarded() {
        // A null data holder means onCreateGuarded did not finish, so nothing here can run.
        if (m_dataHolder == null) {
            return;
        }
        getSubscription();
        // A placed order locks the side spinner and re-enters existing-order mode through
        // orderId(). The modify slider is recoloured after layout.
        if (m_orderId == null) {
            m_titleViewModel.setSpinnerEnabled(true);
        } else {
            m_titleViewModel.setSpinnerEnabled(false);
            orderId(m_orderId);
            m_transmitModifySlider.post(new Runnable() {
                @Override
                public void run() {
                    m_dataHolder.colorizeSlider(m_transmitModifySlider);
                }
            });
        }
        // Rules already held by a surviving subscription are reapplied while account data is not
        // yet available.
        if ((m_orderSubscription.getOrderRules() != null) && !m_dataHolder.isAccountDataAvailable()) {
            m_dataHolder.applyOrderRulesWithSide(m_orderSubscription.getOrderRules(), m_side);
        }
        // A restored parcel takes precedence and is consumed once. Defaults are loaded only for a
        // new order whose rules are known and whose order view is not valid.
        if (m_orderData != null) {
            m_dataHolder.applyParcelData(m_orderData);
            m_orderData = null;
        } else if ((m_orderId == null) && (m_orderSubscription.getOrderRules() != null) && !m_orderSubscription.isOrderValid()) {
            updateFromDefaultData();
        }
        if (m_wheelRequestCode != 0) {
            m_dataHolder.setRowValueByType(m_wheelRequestCode, m_wheelEditorResult);
            m_wheelRequestCode = 0;
        }
        // Saved validity flags are ORed into the rows by index and then cleared. They line up only
        // when the row count matches the count at save time.
        boolean restoredFlags[] = m_orderEditState.getFlags();
        if (restoredFlags != null) {
            for (int row = 0; row < m_dataHolder.size(); row++) {
                OrderRow rowByIndex = (OrderRow) m_dataHolder.get(row);
                rowByIndex.setValid(rowByIndex.getValid() || restoredFlags[row]);
                rowByIndex.onSelected();
            }
            m_orderEditState.setFlags(null);
        }
        if ((isOrderEditModeWithRecord()) && (m_orderSubscription.getOrderView() instanceof OrderView.GuardedOrderView)) {
            m_dataHolder.setOrderData(m_orderSubscription.getOrderView());
            checkOrderIsDone(m_orderSubscription.getOrderView().getStatus());
            m_dataHolder.onRowChanged(m_orderSubscription.getOrderView().getOrderSpec(), true);
        }
        m_dataHolder.checkVisibility();
        m_dataHolder.setScrollVisible(((m_orderId == null) && (m_orderSubscription.getOrderRules() != null)) || isOrderEditModeWithRecord());
        m_dataHolder.scrollToOrigin();
        m_dataHolder.postCheckAvailableQty();
        checkButtons();
        m_dataHolder.refreshAll();
        // The primary price model is created only once per subscription. HTTP, bond and
        // bond-detail columns are added to the base set as the user settings and the contract
        // require.
        if (getSubscription().getAccountListenable() == null) {
            PersistentSettings2 persistentSettings2 = UserPersistentStorage.instance();
            ColumnSpec columns = new ColumnSpec(FLAGS);
            if ((persistentSettings2 != null) && persistentSettings2.isHttpEnabled()) {
                columns.add(HttpTransport.HTTP_COLUMN);
            }
            if (ContractDetailsActivity2.isBondDataAllowed(m_record.getSecType())) {
                columns.add(ColumnIds.COLUMN_AQ).add(ColumnIds.COLUMN_AP).add(ColumnIds.COLUMN_AO);
                columns.add(ColumnIds.COLUMN_BE);
            }
            if (m_bondDetailsHeader != null) {
                columns.add(m_bondDetailsHeader.getContractDetailsType());
            }
            getSubscription().setPrimaryPriceListenable(new OrderModel(this, columns));
        }
        setSnapshotListenerIfNeeded();
        if (m_orderSubscription.getOrderRules() != null && m_comparableBondsHeader != null) {
            m_comparableBondsHeader.bindBonds(m_orderSubscription.getOrderRules().getMuniInfo(), m_side);
        }

        // The superclass resume runs after the ticket is set up. A preview that was open when
        // state was saved is reopened once.
        super.onResumeGuarded();
        if (m_orderEditState.isPreviewed()) {
            m_dataHolder.setPreviewShown(true);
            m_orderEditState.setPreviewed(false);
        }
        updateSnapshotButton();
    }

    /**
     * Creates the snapshot price model the first time. A later call in incomplete-VDR mode takes
     * the else branch.
     */
    private void setSnapshotListenerIfNeeded() {
        if ((isIncompleteWithVdr()) && getSubscription().getQuoteListenable() == null) {
            ColumnSpec columns = new ColumnSpec(FLAGS);
            getSubscription().setPriceListenable(new OrderModel(m_snapshotListenable, columns));
        } else if (isIncompleteWithVdr()) {
            // the model kept over a rebuilt ticket (or one back on top) listens to this ticket, and its snapshot is asked again
            getSubscription().getQuoteListenable().setListener(m_snapshotListenable);
            getSubscription().requestSnapshot();
        }
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle savedInstanceState) {
        // Pending text in the focused field is committed first, so the saved order parcel includes
        // it.
        m_dataHolder.flushFocusedEdits();
        savedInstanceState.putString("LOCAL_ORDER_ID", m_localOrderId);
        OrderDataParcelFactory orderData = m_dataHolder.buildOrderRequest();
        if (orderData != null) {
            savedInstanceState.putParcelable("ORDER_DATA", orderData);
        }
        // Row validity is saved per index and restored by onResumeGuarded in the same order.
        boolean rowValids[] = new boolean[m_dataHolder.size()];
        for (int i = 0; i < m_dataHolder.size(); i++) {
            rowValids[i] = ((OrderRow) m_dataHolder.get(i)).getValid();
        }
        m_orderEditState.setFlags(rowValids);
        if (m_orderId != null) {
            savedInstanceState.putLong("ORDER_ID", m_orderId);
        }
        m_orderEditState.setEditable(m_dataHolder.isProfitTakerAttached());
        m_orderEditState.setFractional(m_dataHolder.isStopLossAttached());
        m_orderEditState.setPreviewed(m_dataHolder.isPreviewShown());
        m_orderEditState.setLegsExpanded(m_legsHeader != null && m_legsHeader.isExpanded());
        m_orderEditState.setPerformanceDetailsExpanded(m_performanceDetailsHeader != null && m_performanceDetailsHeader.isExpanded());
        m_orderEditState.setBondDetailsExpanded(m_bondDetailsHeader != null && m_bondDetailsHeader.isExpanded());
        m_orderEditState.setComparableBondsExpanded(m_comparableBondsHeader != null && m_comparableBondsHeader.isExpanded());
        m_orderEditState.setSide(m_side);
        m_orderEditState.setPartitionId(m_partitionId);
        m_orderEditState.setCashQtyEnabled(m_dataHolder.isCashQtyEnabled());
        m_orderEditState.setChartTraderShown(m_chartTraderShown);
        m_orderEditState.setAdvancedOptionsVisible(m_dataHolder.isAdvancedOptionsVisible());
        savedInstanceState.putParcelable("atws.act.order.edit_state", m_orderEditState);
        savedInstanceState.putBoolean(SHARES_AD_SHOWN, m_sharesAdShown);
        savedInstanceState.putBoolean(CASH_QTY_AD_SHOWN, m_cashQuantityAdShown);
    }

    @Override
    public void startActivity(Intent intent) {
        insertMineSubscriptionId(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        insertMineSubscriptionId(intent);
        super.startActivityForResult(intent, requestCode);
    }

    private void insertMineSubscriptionId(Intent intent) {
        // A launch counter of -1 means none. Otherwise every activity started from here is tagged
        // with this class and counter.
        int id = getIntent().getIntExtra("atws.intent.counter", -1);
        if (id != -1) {
            intent.putExtra("atws.intent.counter.class.name.delegate", OrderEditActivity.class.getName());
            intent.putExtra("atws.intent.counter.delegate", id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Every prepared dialog gets the listener that disables submit on dismissal, so a
        // dismissed confirmation does not leave submit on.
        dialog.setOnDismissListener(m_dialogDismissListener);
        switch (id) {
            case 20:
                // The exit dialog is refreshed with the subscription's pending action, and dialog
                // 78 with the current status text.
                updateExitDialog(getSubscription().getPendingAction());
                break;
            case 78:
                ((android.app.AlertDialog) dialog).setMessage(m_orderSubscription.getStatusText());
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle bundle) {
        Dialog dialog = null;

        switch (id) {
            case 12:
                // Cancel confirmation. Yes runs ORDER_CANCELER. It is shown for accessibility
                // clicks on the cancel slider.
                dialog = ViewUtils.createYesNoDialog(this, ResourceStrings.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO, ORDER_CANCELER, null);
                break;
            case 11: {
                // Transmit confirmation shown when simple transmit is on. Confirm runs
                // ORDER_TRANSMITER and cancel runs TRANSMIT_UNLOCKER.
                dialog = ViewUtils.createConfirmDialog(this, R.string.TRANSMIT_ORDER_CONFIRM, ORDER_TRANSMITER, TRANSMIT_UNLOCKER);
                dialog.setCancelable(true);
                break;
            }
            case 20:
                dialog = m_exitDialog;
                break;
            case 164:
                final String message;
                // The fractional warning names the trading currency when cash quantity is on.
                // Confirming runs the transmit task; otherwise the sliders reset and a new
                // cash-quantity order gets its advanced options toggled.
                if (this.dataHolder().isCashQtyEnabled()) {
                    message = ResourceStrings.getString(R.string.CASH_ALERT, new Object[] { this.m_orderSubscription.getOrderRules().tradingCurrency() });
                }
                else {
                    message = ResourceStrings.getString(R.string.FRACTIONS_ALERT);
                }
                dialog = DialogFactory.createAlertDialog(this, this.m_orderTransmitTask, new Runnable() {
                    @Override
                    public void run() {
                        OrderEditActivity.this.resetSliders();
                        if (OrderEditActivity.this.dataHolder().isCashQtyEnabled() && OrderEditActivity.this.dataHolder().isNewOrder()) {
                            OrderEditActivity.this.dataHolder().toggleAdvancedOptions();
                        }
                    }
                }, message);
                break;
            case 165: {
                // Warning text is filled from the trading currency and price magnifier passed in
                // the bundle. Only an OK button is shown.
                final String tradingCurrency = bundle.getString("atws.order.rule.trading.currency");
                final String priceMagnifier = bundle.getString("atws.order.rule.price.magnifier");
                final YesNoDialog dialog2 = new YesNoDialog(this, 165, null, null, ResourceStrings.getString(R.string.CASH_QTY_ORDER_WITH_PRICEMAG_WARNING, new Object[] { tradingCurrency, priceMagnifier }));
                dialog2.setButtonCallbacks(null, null);
                dialog2.setPositiveButton(ResourceStrings.getString(R.string.OK), null);
                dialog = dialog2;
                break;
            }
            case 166: {
                // Confirms a switch to fewer options. The view ordinal comes from the bundle and
                // is applied only if the data holder still exists.
                final int viewOrdinal = bundle.getInt("atws.activity.order.entry.switch.view");
                dialog = ViewUtils.createActionDialog(this, ResourceStrings.getString(R.string.SHOWING_FEWER_OPTIONS_WILL_REMOVE_SOME_PARAMETERS), new Runnable() {
                    @Override
                    public void run() {
                        final OrderEntryDataHolder dataHolder = OrderEditActivity.this.dataHolder();
                        if (dataHolder != null) {
                            dataHolder.switchViewByOrdinal(viewOrdinal);
                        }
                    }
                }, null);
                break;
            }
            case 16:
                dialog = m_orderSubscription.getWarningDialog();
                break;
            case 13:
                dialog = m_orderSubscription.getMessageDialog();
                break;
            case 94:
                dialog = DialogFactory.createDialog(this, m_orderTransmitTask, null, true, id);
                break;
            case 78:
                dialog = m_orderSubscription.createDialog(m_dataHolder);
                break;
            case 134:
                // Cancel-all asks for a manual time first when the account requires one. Otherwise
                // every order is cancelled with no time.
                dialog = ConfigItemsHelper.createCancelAllDialog(new Runnable() {
                    @Override
                    public void run() {
                        if (Account.requiresManualTime(m_dataHolder.getAccount())) {
                            showManualCancelAllTimeDialog();
                        } else {
                            cancelAllInt(null);
                        }
                    }
                }, this, m_dataHolder.getAccount());
                break;
            case 91:
                dialog = DialogFactory.createDialog(this, id);
                break;
            case 25:
                // The account for the first-trade alerts comes from the bundle. The callback
                // clears the subscription's order state.
                dialog = AlertsUtility.createFirstTradeAlertsDialog(this, AccountManager.findAccount(bundle.getString("atws.act.order.account")), new Runnable() {
                    @Override
                    public void run() {
                        m_orderSubscription.clearOrderState();
                    }
                });
                break;
            case 124:
                dialog = ErrorDialog.createFromBundle(this, bundle);
                break;
            case 125:
                dialog = createPresetAppliedDialog();
                break;
            case 137:
                dialog = createMuniComplianceErrorDialog();
                break;
            case 138:
                dialog = createMuniCompliancePromptDialog();
                break;
            case 139:
                dialog = createReopenAfterPresetChangeDialog();
                break;
            case 40: {
                // The chart fragment builds dialog 40 when present. A null result from any case
                // falls through to the superclass.
                ChartPriceSelectFragment chartPriceSelectFragment = this.m_chartPriceSelectFragment;
                if (chartPriceSelectFragment != null) {
                    dialog = chartPriceSelectFragment.onCreateDialog(id, bundle);
                    break;
                }
                break;
            }
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id, bundle);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle bundle) {
        // Chart settings dialogs are refreshed instead of prepared by the superclass.
        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog)dialog).refresh();
        }
        else {
            super.onPrepareDialog(id, dialog, bundle);
        }
    }
    
    @Override
    protected String privacyModeWarningText() {
        return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING, new Object[] { ResourceStrings.getString(R.string.ORDERS_ENTRY_TOOLS) });
    }
    
    /**
     * Posts to the UI thread, so subscription callbacks on any thread can return all three sliders
     * to their start position.
     */
    protected void resetSliders() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OrderEditActivity.this.m_cancelSlider.reset();
                OrderEditActivity.this.m_transmitModifySlider.reset();
                OrderEditActivity.this.m_transmitSlider.reset();
            }
        });
    }
    
    /**
     * Counterpart of resetSliders that marks all three sliders as submitted, used while an order
     * change is in flight.
     */
    protected void setSlidersSubmitted() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OrderEditActivity.this.m_cancelSlider.submit();
                OrderEditActivity.this.m_transmitModifySlider.submit();
                OrderEditActivity.this.m_transmitSlider.submit();
            }
        });
    }
    
    @Override
    protected OrderSubscription getSubscription() {
        // A subscription that survived recreation is reused. Otherwise a new one is built from the
        // intent values, and only a new one receives the preset size or the placed order ID.
        if (m_orderSubscription == null) {
            final OrderSubscription locateSubscription = this.locateSubscription();
            if (locateSubscription != null) {
                this.m_orderSubscription = locateSubscription;
            }
            else {
                this.m_orderSubscription = new OrderSubscription(this, this.m_record, this.m_side, AppLog.orDefault(this.m_closePosition, false), this.m_comboConidex, this.m_initialOrderType, this.m_initialDominantPrice);
                if (this.m_predefinedSize != 0.0) {
                    this.m_orderSubscription.setQuantity(this.m_predefinedSize);
                }
                if (this.m_orderId != null) {
                    this.m_orderSubscription.onRulesLoaded(this.m_orderId, false);
                }
            }
        }
        return this.m_orderSubscription;
    }
    
    protected OrderSubscription getSubscriptionIfCreated() {
        return this.m_orderSubscription;
    }
    
    @Override
    protected void childNavigation(final boolean editEnabled) {
        this.getSubscription().setAllowEditing(editEnabled);
    }
    
    public void requestSecondaryRules(final OrderAttachType orderAttachType, final boolean withPrices) {
        // A null request means the data holder had nothing to send, so no rules are asked for.
        final JSONObject request = this.m_dataHolder.buildRequest(orderAttachType, withPrices);
        if (request != null) {
            this.getSubscription().applyOrderDetails(orderAttachType, request);
        }
    }

    /**
     * Any non-zero request that returns RESULT_OK with extras stores the wheel editor result.
     * onResumeGuarded applies it once and clears the code.
     */
    @Override
    protected void onActivityResultGuarded(final int requestCode, final int resultCode, final Intent intent) {
        final Bundle bundle = (intent != null) ? intent.getExtras() : null;
        // Every returned request with data stores its value as a wheel editor result, including
        // the settings codes handled below.
        if (requestCode != 0 && resultCode == RESULT_OK && bundle != null) {
            m_wheelEditorResult = bundle.get("atws.activity.wheeleditor.result");
            m_wheelRequestCode = requestCode;
        }
        // Returning from trading settings with pending edits asks before reopening. Without
        // pending edits the ticket finishes and is relaunched, with the launch intent as fallback.
        if (requestCode == ActivityRequestCodes.REQUEST_PRESET_CHANGED) {
            showDialog(139);
        } else if (requestCode == ActivityRequestCodes.REQUEST_SETTINGS_RESTART) {
            final Intent launchIntent = getIntent();
            finish();
            Intent restartIntent = m_restartIntent;
            if (restartIntent == null) {
                restartIntent = launchIntent;
            }
            startActivity(restartIntent);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // When the sliding pane is not open, back only calls closeRightPanel and is consumed.
        // Otherwise transmit is allowed again and the ticket leaves through the exit guard.
        if (keyCode == KeyEvent.KEYCODE_BACK && isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            if (m_slidingPanel != null) {
                boolean open;
                if (m_slidingPanel.isOpen()) {
                    open = true;
                } else {
                    open = false;
                }
                if (ChartTraderModel.isDebugEnabled()) {
                    AppLog.warn("slidingPanel.isOpen=" + open);
                }
                if (!open) {
                    closeRightPanel();
                    return true;
                }
            }
            m_orderSubscription.setAllowTransmit(true);
            navigateAway(m_exit);
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }


    private void updateExitDialog(final Runnable runnable) {
        // A null action defaults to closing the ticket. It is stored as the subscription's pending
        // action so onPrepareDialog can rebuild the same dialog.
        final Runnable runnable2 = (runnable != null) ? runnable : m_exit;
        final OrderSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setPendingAction(runnable2);
        }
        m_exitDialog.setNegativeButton(ResourceStrings.getString(R.string.NO), null);
        m_exitDialog.setPositiveButton(ResourceStrings.getString(R.string.YES), runnable2);
        m_exitDialog.setCompletionAction(runnable2);
    }

    @Override
    public void navigateAway(final Runnable runnable) {
        // Unsent edits route the action through the exit dialog, which a suppressed dialog can
        // skip. Without edits the action runs at once.
        if (m_dataHolder.hasAnyPendingEditing()) {
            updateExitDialog(runnable);
            m_exitDialog.showIfNotSuppressed();
        }
        else {
            runnable.run();
        }
    }
    
    void processOrderRules(ContractOrder contractOrder, final char side) {
        final OrderAttachType attachType = contractOrder.getAttachType();
        if (OrderAttachType.isSecondary(attachType)) {
            AppLog.log("Processing secondary order rules!" + attachType, true);
        }
        // Error rules are applied on the calling thread and may open the preset error dialog.
        // Normal rules are applied on the UI thread.
        if (OrderAttachType.isError(attachType)) {
            m_dataHolder.applyOrderRules(contractOrder);
            m_dataHolder.checkVisibility();
            this.showPresetsErrorMessageIfNeeded(contractOrder.getRulesHolder());
        }
        else {
            // The flag is set for bags and multi-leg orders before the rules reach the data
            // holder.
            contractOrder.getRuleFlags().setFlag(this.isBag() || contractOrder.isMultiLeg());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A placed order's rows are refreshed before the new rules are applied, so the
                    // rules see current values.
                    final OrderView orderView = m_orderSubscription.getOrderView();
                    if (orderView.isValid() && orderView instanceof OrderView.GuardedOrderView) {
                        m_dataHolder.onRowChanged(orderView.getOrderSpec(), false);
                    }
                    m_dataHolder.applyOrderRulesWithSide(contractOrder, side);
                    updateFromDefaultData(attachType);
                    final Intent intent = getIntent();
                    // Bracket prices from an exit strategy are applied only when both extras are
                    // valid. MAX_VALUE is the absent default.
                    final Double doubleExtra = intent.getDoubleExtra("atws.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE);
                    final Double doubleExtra2 = intent.getDoubleExtra("atws.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE);
                    if (OffsetValue.isValid(doubleExtra) && OffsetValue.isValid(doubleExtra2)) {
                        m_dataHolder.updateBracketPrices(doubleExtra, doubleExtra2);
                    }
                    m_dataHolder.checkVisibility();
                    m_dataHolder.refreshEnabledState();
                    m_dataHolder.setScrollVisible(m_orderId == null || isOrderEditModeWithRecord());
                    checkButtons();
                    // Chart or intent prices go in last, after the defaults, so the defaults do
                    // not overwrite them.
                    applyInitialDominantPriceIfNeeded();
                    applyDominantPriceIfNeeded(getIntent());
                }
            });
        }
        // Comparable bonds are rebound on the calling thread, whatever the attach type.
        if (m_comparableBondsHeader != null && m_orderSubscription.getOrderRules() != null) {
            m_comparableBondsHeader.bindBonds(m_orderSubscription.getOrderRules().getMuniInfo(), m_side);
        }
    }
    
    private boolean isBag() {
        final String secType = this.record().getSecType();
        if (AppLog.isEmpty(secType)) {
            return ContractInfo.COMBO.matches(this.record().getSecType());
        }
        return ContractInfo.COMBO.getKey().equals(secType);
    }
    
    protected void onOrderSubmitted(final Long orderId) {
        // When post-trade status is enabled the ticket hands over to that screen and finishes.
        // Otherwise it stays open, switches into existing-order mode and shows the child orders.
        if (Control.getInstance().getReadOnlyState().isPostTradeExperienceEnabled() && PersistentSettings.instance.isPostOrderStatus()) {
            this.startPostTrade(orderId);
        }
        else {
            this.m_orderEditState.setFlags(null);
            this.m_dataHolder.resetForNewOrder();
            if (this.m_orderSubscription.getOrderView().isValid() && this.m_orderSubscription.getOrderView() instanceof OrderView.GuardedOrderView) {
                this.m_dataHolder.setEditMode(false);
                this.m_dataHolder.onRowChanged(this.m_orderSubscription.getOrderView().getOrderSpec(), true);
            }
            // The side spinner locks and the order ID is taken only for the first submission.
            if (this.m_orderId == null) {
                this.m_titleViewModel.setSpinnerEnabled(false);
                this.orderId(orderId);
            }
            this.m_dataHolder.clearSubmitState();
            if (this.isOrderEditModeWithRecord()) {
                this.m_dataHolder.applyOrderData(this.m_orderSubscription.getOrderView());
            }
            this.checkButtons();
            AlertsUtility.showFirstTradeAlertDialog(this, this.m_dataHolder.getAccount());
            // Child orders for the new ID are bound only when the subscription creates a
            // controller for them.
            final ContractDetailsController childOrders = this.m_orderSubscription.createContractDetails(orderId);
            if (childOrders != null) {
                this.initOrdersList(childOrders.getModel());
                this.m_orderSubscription.resumeActivity(this);
            }
        }
    }
    
    public void startPostTrade() {
        this.startPostTrade(Long.valueOf(this.orderId()));
    }
    
    private void startPostTrade(final Long orderId) {
        // The ticket finishes before the post-trade screen starts. The exchange data falls back to
        // null when the record has none.
        this.finish();
        final ExchangeInfo exchangeInfo = this.m_record.getExchangeInfo();
        final String primaryExchange = (exchangeInfo != null) ? exchangeInfo.getPrimary() : null;
        final String secondaryExchange = (exchangeInfo != null) ? exchangeInfo.getSecondary() : null;
        final ContractInfo contractType = ContractInfo.fromKey(this.m_record.getSecType());
        String secType;
        // The web app receives the combo key for combos and the stock key for everything else.
        if (contractType.isCombo()) {
            secType = ContractInfo.COMBO.getKey();
        }
        else {
            secType = ContractInfo.STOCK.getKey();
        }
        final ActivityModel activityModel = this.m_record.getActivityModel();
        final String symbol = this.m_record.getSymbol();
        final String tradingClass = this.m_record.getTradingClass();
        final String currency = this.m_record.getCurrency();
        final Bundle extras = WebAppComboActivity.getStartActivityIntent(this, String.valueOf(activityModel.getId()), primaryExchange, contractType.getKey(), secondaryExchange, secType, false).getExtras();
        extras.putString("atws.activity.symbol.extended", ViewUtils.buildSymbolExtended(this.m_record.getConid(), contractType, primaryExchange, symbol, tradingClass, currency));
        // Launch extras are merged in, then the one-shot entries are removed, so the post-trade
        // screen does not reuse size, close, partition, price or duplicate data, or counters.
        extras.putAll(this.getIntent().getExtras());
        extras.putString("atws.activity.conidExchange", activityModel.getConidExchange());
        extras.putLong("atws.act.order.orderId", orderId);
        extras.remove("atws.activity.order.data.duplicate");
        extras.remove("atws.intent.counter");
        extras.remove("atws.intent.counter.delegate");
        extras.remove("atws.act.contractdetails.orderSize");
        extras.remove("atws.act.contractdetails.orderClose");
        extras.remove("atws.pportfolio.partition.id");
        extras.remove("atws.act.order.initial_dominant_price");
        extras.remove("atws.activity.exit.strategy.profit.taker.price");
        extras.remove("atws.activity.exit.strategy.stop.loss.price");
        final Intent postTradeIntent = PostTradeExperienceActivity.createIntent(this, extras);
        this.addContractDetailsExtras(postTradeIntent);
        this.startActivity(postTradeIntent);
    }
    
    protected void checkButtons() {
        boolean showPlaceholder = true;
        // For bonds, the transmit slider shows only while a preview is active, and the muni
        // preview slider takes its place until then.
        if (m_transmitSlider != null && m_muniPreviewButton != null && m_previewButton != null && ContractInfo.BOND.matches(this.record().getSecType())) {
            ViewUtils.setVisibleIf(this.m_transmitSlider, this.m_dataHolder.isPreviewActive());
            ViewUtils.setEnabledIf(this.m_previewButton, this.m_dataHolder.isPreviewActive());
            ViewUtils.setVisibleIf(m_muniPreviewButton, !this.m_dataHolder.isPreviewActive());
        }
        // For a placed order, modify and its cancel button show only when there are pending edits
        // and rules allow editing. The cancel slider shows only for an unmodified order whose
        // status is active.
        if (this.m_transmitModifySlider != null && this.m_transmitCancelButton != null && this.m_cancelSlider != null && this.m_orderId != null) {
            boolean hasRulesForEdit;
            if (this.m_orderSubscription.getOrderRules() != null && (this.m_dataHolder.isCurrentOrderNew() || this.m_dataHolder.hasSelectedAttachedOrders())) {
                hasRulesForEdit = true;
            }
            else {
                hasRulesForEdit = false;
            }
            boolean showModify;
            if (this.m_dataHolder.hasAnyPendingEditing() && hasRulesForEdit) {
                showModify = true;
            }
            else {
                showModify = false;
            }
            ViewUtils.setVisibleIf(this.m_transmitModifySlider, showModify);
            ViewUtils.setVisibleIf(this.m_transmitCancelButton, showModify);
            ViewUtils.setVisibleIf(this.m_cancelSlider, !showModify && !this.m_dataHolder.isCurrentOrderModified() && this.m_orderSubscription.getOrderView().isValid() && OrderStatus.isActive(this.m_orderSubscription.getOrderView().getStatus()));
            // While modify or cancel is visible, the muni preview slider is hidden and the preview
            // button is enabled only when rules allow editing.
            if (this.m_cancelSlider.getVisibility() == View.VISIBLE || this.m_transmitModifySlider.getVisibility() == View.VISIBLE) {
                if (this.m_muniPreviewButton.getVisibility() == View.VISIBLE) {
                    this.m_muniPreviewButton.setVisibility(View.GONE);
                }
                FloatingActionButton previewButton = this.m_previewButton;
                if (previewButton != null) {
                    ViewUtils.setEnabledIf(previewButton, hasRulesForEdit);
                }
            }
            if ((this.m_cancelSlider.getVisibility() == View.VISIBLE || this.m_transmitModifySlider.getVisibility() == View.VISIBLE) && this.m_transmitSlider.getVisibility() == View.VISIBLE) {
                this.m_transmitSlider.setVisibility(View.GONE);
            }
            if (this.m_orderSubscription != null) {
                final OrderView orderView = this.m_orderSubscription.getOrderView();
                // A finished order hides every action control, whatever the checks above decided.
                if (this.isOrderDone(orderView)) {
                    AppLog.log("hiding transmitSlider since OrderStatus is done, " + orderView, true);
                    this.m_transmitSlider.setVisibility(View.GONE);
                    this.m_previewButton.setVisibility(View.INVISIBLE);
                    this.m_muniPreviewButton.setVisibility(View.GONE);
                    this.m_cancelSlider.setVisibility(View.GONE);
                }
            }
        }
        if (this.m_transmitSlider != null) {
            // The placeholder is hidden when all four sliders are gone, so no empty gap remains at
            // the bottom.
            if (this.m_transmitSlider.getVisibility() == View.GONE && this.m_transmitModifySlider.getVisibility() == View.GONE && this.m_cancelSlider.getVisibility() == View.GONE && m_muniPreviewButton.getVisibility() == View.GONE) {
                showPlaceholder = false;
            }
            ViewUtils.setVisibleIf(m_placeHolder, showPlaceholder);
        }
        // Sliders show the submitted state while the subscription reports an order change, and the
        // start state otherwise.
        if (this.getSubscription().isOrderChanged()) {
            this.setSlidersSubmitted();
        }
        else {
            this.resetSliders();
        }
        this.m_dataHolder.configureFab(this.m_previewButton);
        // A restricted account hides every action control last, overriding all earlier visibility
        // decisions.
        if (m_dataHolder.getAccount() != null && m_dataHolder.getAccount().isRestricted()) {
            m_transmitSlider.setVisibility(View.GONE);
            m_previewButton.setVisibility(View.INVISIBLE);
            m_muniPreviewButton.setVisibility(View.GONE);
            m_transmitModifySlider.setVisibility(View.GONE);
            m_transmitCancelButton.setVisibility(View.GONE);
            m_cancelSlider.setVisibility(View.GONE);
        }
        checkLimitPriceCreditDebitLabel();
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.onOeChange(m_dataHolder, m_orderId, getSubscription().getOrderRules());
        }
        updateCommissionIndicator(getRecordOrSnapshot());
    }
    
    private void checkLimitPriceCreditDebitLabel() {
        // Credit or debit is shown only for bags that cannot be submitted yet and have a numeric
        // quantity. Any other case hides both labels.
        ViewUtils.CreditDebit creditDebit = ViewUtils.CreditDebit.NONE;
        if (m_dataHolder != null) {
            final boolean submittable = m_dataHolder.canSubmit();
            if (isBag() && !submittable) {
                Object quantity = m_dataHolder.getQuantityValue();
                if (quantity instanceof Double) {
                    creditDebit = ViewUtils.getCreditDebit(m_dataHolder.getSide(), (Double) quantity);
                }
            }
            // The limit price editor shows while the order cannot be submitted or the
            // correct-errors flag is set.
            ViewUtils.setVisibleIf(m_lmtPriceEditorHolder, !submittable || this.m_dataHolder.hasCorrectErrorsFlag());
        }
        ViewUtils.setVisibleIf(this.m_creditLabel, (creditDebit == ViewUtils.CreditDebit.CREDIT));
        ViewUtils.setVisibleIf(this.m_debitLabel, (creditDebit == ViewUtils.CreditDebit.DEBIT));
    }
    
    void reRequestOrderRulesOnSideChange() {
        // For contracts other than margin and option, rules are re-requested as an order type
        // change, but only while no rows are changed. Margin and option contracts update the
        // record with the new side instead.
        final ContractInfo contractType = ContractInfo.fromKey(this.record().getSecType());
        if (ContractInfo.MARGIN != contractType && ContractInfo.OPTION != contractType) {
            if (!this.dataHolder().hasChangedRows(true, true)) {
                this.requestSecondaryRules(OrderAttachType.ORDER_TYPE_CHANGE, true);
            }
        }
        else {
            this.getSubscription().updateRecord(this.m_record, this.m_side, OrderAttachType.SIDE_CHANGE);
        }
    }
    
    private void checkOrderPreviewCreditDebitLabel(final boolean awaitingPreview) {
        // The preview labels stay hidden while a preview is awaited. Afterwards bags show credit
        // or debit from the preview amount.
        ViewUtils.CreditDebit creditDebit = ViewUtils.CreditDebit.NONE;
        if (!awaitingPreview && this.isBag() && m_dataHolder != null) {
            creditDebit = ViewUtils.getCreditDebit(m_dataHolder.getSide(), this.m_dataHolder.getPreviewAmount());
        }
        ViewUtils.setVisibleIf(this.m_previewCreditLabel, creditDebit == ViewUtils.CreditDebit.CREDIT);
        ViewUtils.setVisibleIf(this.m_previewDebitLabel, creditDebit == ViewUtils.CreditDebit.DEBIT);
    }
    
    /**
     * Hides the preview and refreshes the buttons on the UI thread, so it can be called from
     * callbacks off that thread.
     */
    protected void collapseOrderPreview() {
        if (m_dataHolder != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_dataHolder.setPreviewShown(false);
                    m_dataHolder.configureFab(m_previewButton);
                    checkButtons();
                }
            });
        }
    }

    /**
     * Moves the ticket into existing-order mode: the transmit slider goes, the modify slider is
     * coloured, and cancel shows unless the order is modified. A finished status then locks it.
     */
    private void orderId(Long orderId) {
        m_orderId = orderId;
        AppLog.log("hiding transmitSlider. set orderId=" + orderId, true);
        m_transmitSlider.setVisibility(View.GONE);
        m_dataHolder.colorizeSlider(m_transmitModifySlider);
        if (!m_dataHolder.isCurrentOrderModified()) {
            m_cancelSlider.setVisibility(View.VISIBLE);
        }
        if (m_orderSubscription.getOrderView().isValid()) {
            checkOrderIsDone(m_orderSubscription.getOrderView().getStatus());
        }
    }
    
    private void checkOrderIsDone(final String status) {
        // A finished order is locked and loses its action controls. A cancelled one also closes
        // itself after 2000 ms through a timer that posts the exit to the UI thread.
        if (OrderStatus.isFinished(status)) {
            m_dataHolder.lockEditing();
            AppLog.log("hiding transmitSlider. checkOrderIsDone orderDone, " + status, true);
            m_transmitSlider.setVisibility(View.GONE);
            m_previewButton.setVisibility(View.INVISIBLE);
            m_muniPreviewButton.setVisibility(View.GONE);
            m_cancelSlider.setVisibility(View.GONE);
        }
        if ("Cancelled".equals(status)) {
            Timer2.schedule("SelfDestructor", 2000L, new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(m_exit);
                }
            });
        }
    }
    
    /**
     * True only for a placed order whose order view is valid.
     */
    private boolean isOrderEditModeWithRecord() {
        return this.m_orderSubscription.getOrderView() != null && this.m_orderSubscription.getOrderView().isValid() && this.m_orderId != null;
    }
    
    protected void updateFromRecordUi(final OrderRecord record) {
        m_pricePanel.updateFromRecord(record);
        // Legs text is shown formatted for the current side. The rows are rebuilt only when that
        // text changes and parses into at least one leg.
        final String legsDescription = this.record().getLegsDescription();
        if (this.m_comboLegDetails != null) {
            if (AppLog.isNotEmpty(legsDescription)) {
                this.m_comboLegDetails.setVisibility(View.VISIBLE);
                this.m_legsHeader.setLegsShown(true);
                final String formatLegs = CryptoUtils.formatLegs(legsDescription, this.m_side);
                if (!AppLog.equalsText(this.m_lastLegsDescription, formatLegs)) {
                    this.m_lastLegsDescription = formatLegs;
                    final List<List<String>> legs = LegsSection.parseLegs(this.m_lastLegsDescription);
                    final int size = legs.size();
                    if (size > 0) {
                        this.m_legsHeader.setLegCount(size);
                        LegsSection.populateLegs(this.m_comboLegDetails, legs, this.m_buyBlue100, this.m_sellRed100);
                    }
                }
            }
            else {
                this.m_comboLegDetails.setVisibility(View.GONE);
                this.m_legsHeader.setLegsShown(false);
            }
        }
        if (this.m_titleViewModel != null) {
            // A non-empty description from the record replaces the title.
            final String buildTitle = ContractInfo2.describe(record);
            if (AppLog.isNotEmpty(buildTitle)) {
                this.m_titleViewModel.setDescription(buildTitle, this.m_side);
            }
        }
        if (this.m_bondDetailsHeader != null) {
            this.m_bondDetailsHeader.setDetailsData(record);
        }
        else {
            this.inflateBondDetailsIfNeeded();
        }
        this.inflatePerformanceDetailsIfNeeded();
        // Bond contracts are saved to recently visited once per ticket, and the database is
        // trimmed and closed right after.
        if (!this.m_addedToRecents && AppLog.isNotEmpty(record.getSecType())) {
            if (ContractInfo.fromKey(record.getSecType()) == ContractInfo.BOND) {
                final RecentVisitedDatabase recentVisitedDatabase = new RecentVisitedDatabase(this.getApplicationContext());
                recentVisitedDatabase.save(new RecentVisitedEntry(record.getActivityModel().getId(), System.currentTimeMillis()));
                recentVisitedDatabase.trim();
                recentVisitedDatabase.close();
            }
            this.m_addedToRecents = true;
        }
        if (this.m_chartPriceSelectFragment != null) {
            this.m_chartPriceSelectFragment.updateFromRecord(record);
        }
    }
    
    /**
     * Decided from the record's market data availability field.
     */
    private boolean isIncompleteWithVdr() {
        return MarketDataUtils.isIncompleteVdr(this.record().getMktDataAvailability());
    }
    
    void updateMainOrderFromOrderData() {
        // Posts the order refresh to the UI thread, since the order data may arrive on another
        // thread.
        runOnUiThread(m_mainOrderUpdater);
    }

    private void applyInitialDominantPriceIfNeeded() {
        Double v = this.m_initialDominantPrice;
        // Applied only to a new order, after which the field is cleared. A placed order only logs
        // an error.
        if (!AppLog.isUnset(v)) {
            if (this.m_dataHolder.isNewOrder()) {
                this.m_dataHolder.setAuxPrice(v.doubleValue());
                this.m_initialDominantPrice = null;
            }
            else {
                AppLog.error("Can't set initial dominant price to transmitted order");
            }
        }
    }
    
    private void applyDominantPriceIfNeeded(final Intent intent) {
        // A price sent for a placed order. The extra is removed after it is applied, so a later
        // call with the same intent does not apply it again.
        final double doubleExtra = (intent != null) ? intent.getDoubleExtra("atws.act.order.dominant_price", Double.MAX_VALUE) : Double.MAX_VALUE;
        if (doubleExtra != Double.MAX_VALUE) {
            if (this.m_dataHolder.isNewOrder() || OrderStatus.isDoneOrPendingCancel(this.m_orderSubscription.getOrderView().getStatus())) {
                Toast.makeText(this, R.string.ORDER_HAS_ALREADY_BEEN_DONE, Toast.LENGTH_LONG).show();
            }
            else {
                this.m_dataHolder.setAuxPrice(doubleExtra);
                intent.removeExtra("atws.act.order.dominant_price");
            }
        }
    }
    
    @Override
    protected void onNewIntentGuarded(final Intent intent) {
        // A relaunch delivered to the running ticket may carry a new price for the placed order.
        super.onNewIntentGuarded(intent);
        this.applyDominantPriceIfNeeded(intent);
    }
    
    protected void confirmTifConflictedOrderType(final OrderEntryDataHolder.TifAndConflictedOrderTypeHolder orderTypeAndTif) {
        // The conflict is recorded in the subscription before dialog 78 is shown, since that
        // dialog is built from the subscription.
        this.m_orderSubscription.confirmTifConflict(orderTypeAndTif);
        this.showDialog(78);
    }
    
    public void onOrderPreviewData(final OrderPreview.OrderPreviewResponse orderPreviewResponse) {
        this.m_dataHolder.applyPreviewResponse(orderPreviewResponse);
        this.checkOrderPreviewCreditDebitLabel(false);
    }
    
    private SuppressibleDialog createPresetAppliedDialog() {
        final SuppressibleDialog dialog = new SuppressibleDialog(this, 125, false, false);
        // The message link carries the conid and the current settings request code, so its result
        // is handled by onActivityResultGuarded.
        final Spanned spanned = ViewUtils.toSpanned(ResourceStrings.getString(R.string.PRESETS_APPLIED_DIALOG_MESSAGE_2, new Object[] { "CEX=" + this.record().getConid() + "&OPIM=true&reqId=" + this.getTradingSettingsRequestCode() }));
        dialog.getMessageView().setText(spanned);
        // "Don't show" marks dialog 125 dismissed and flags the current preset as applied. "Keep
        // sending" only closes the dialog.
        dialog.setPositiveButton(ResourceStrings.getString(R.string.PRESETS_APPLIED_DIALOG_DONT_SHOW), new Runnable() {
            @Override
            public void run() {
                MessageDialogBase.markDismissed(125);
                OrderEntryDataHolder.PresetAppliedHolder presetHolder = null;
                if (m_dataHolder != null) {
                    presetHolder = m_dataHolder.getPresetHolder();
                }
                if (presetHolder != null) {
                    presetHolder.setApplied(true);
                }
            }
        });
        dialog.setNeutralButton(ResourceStrings.getString(R.string.PRESETS_APPLIED_DIALOG_KEEP_SENDING), null);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setTextColor(ViewUtils.getThemeColor(button.getContext(), R.attr.primary_text));
            }
        });
        return dialog;
    }
    
    private AlertDialog createMuniComplianceErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Compliance error closes the ticket on OK and cannot be cancelled. The message comes from
        // the rules' muni info when present.
        final MuniInfo muniInfo = (m_orderSubscription.getOrderRules() != null) ? m_orderSubscription.getOrderRules().getMuniInfo() : null;
        if (muniInfo != null) {
            builder.setMessage(muniInfo.getMessage());
        }
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
    
    private AlertDialog createMuniCompliancePromptDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Compliance prompt shown before transmitting a bond. Yes runs the transmit task and No
        // resets the sliders.
        final MuniInfo muniInfo = (m_orderSubscription.getOrderRules() != null) ? m_orderSubscription.getOrderRules().getMuniInfo() : null;
        if (muniInfo != null) {
            builder.setMessage(Html.fromHtml(muniInfo.getHtmlMessage()));
        }
        builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                m_orderTransmitTask.run();
            }
        });
        builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
                resetSliders();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
    
    private void showManualCancelAllTimeDialog() {
        final ManualCancelTimeDialog manualCancelTimeDialog = new ManualCancelTimeDialog();
        // The listener is set before the dialog is shown, so confirming sends cancel-all with the
        // chosen time.
        this.setCancelTimeDialogListener(manualCancelTimeDialog, this.manualCancelAllTimeRunnable(manualCancelTimeDialog));
        manualCancelTimeDialog.setInitialArguments(this.m_dataHolder.getAccount());
        manualCancelTimeDialog.show(this.getSupportFragmentManager(), "manualCancelAllTimeTag");
    }
    
    private Runnable manualCancelAllTimeRunnable(final ManualCancelTimeDialog manualCancelTimeDialog) {
        return new Runnable() {
            @Override
            public void run() {
                OrderEditActivity.this.cancelAllInt(manualCancelTimeDialog.getValuesInMilliSeconds());
            }
        };
    }
    
    private void setCancelTimeDialogListener(final ManualCancelTimeDialog manualCancelTimeDialog, final Runnable runnable) {
        // Declining the time disables submit and resets the sliders. Dismissal goes through the
        // shared dismiss listener.
        manualCancelTimeDialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(runnable, new Runnable() {
            @Override
            public void run() {
                OrderEditActivity.this.m_orderSubscription.setSubmitEnabled(false);
                OrderEditActivity.this.resetSliders();
            }
        }, this.m_dialogDismissListener));
    }
    
    private void cancelAllInt(final Long cancelTime) {
        final Account account = this.m_dataHolder.getAccount();
        if (account != null) {
            // An order ID of -1 asks the server to cancel all orders for the account. Without an
            // account nothing is sent.
            Control.getInstance().sendCancelOrder(OrderError.create(account.getId(), Long.valueOf(-1L), null, cancelTime), this.m_orderSubscription.getOrderParams());
        }
    }
    
    private AlertDialog createReopenAfterPresetChangeDialog() {
        final SuppressibleDialog dialog = new SuppressibleDialog(this, 139, true, false);
        dialog.setMessage(R.string.RESTART_AFTER_PRESET_CHANGE);
        // Applying presets finishes the ticket and relaunches it with its launch intent. Keeping
        // changes only closes the dialog.
        dialog.setPositiveButton(ResourceStrings.getString(R.string.APPLY_PRESETS), new Runnable() {
            @Override
            public void run() {
                final Intent intent = getIntent();
                OrderEditActivity.this.finish();
                OrderEditActivity.this.startActivity(intent);
            }
        });
        dialog.setNeutralButton(ResourceStrings.getString(R.string.KEEP_CHANGES), null);
        return dialog;
    }
    
    @Override
    protected void startSearch() {
        this.invokeFullSearch();
    }
    
    public void invokeFullSearch() {
        this.invokeFullSearch(null);
    }
    
    public void invokeFullSearch(final String text) {
        this.navigateAway(new Runnable() {
            @Override
            public void run() {
                // Search runs through the exit guard. The side is passed on when real and falls
                // back to 'B' otherwise.
                ConfigItemsHelper.startSearch(OrderEditActivity.this, (OrderEditActivity.this.m_side == 'B' || OrderEditActivity.this.m_side == 'S') ? OrderEditActivity.this.m_side : 'B', text, true);
            }
        });
    }
    
    private void updateFromDefaultData() {
        this.updateFromDefaultData(null);
    }
    
    private void updateFromDefaultData(final OrderAttachType attachType) {
        // Defaults are loaded first, then a duplicate order parcel from the launch extras is
        // applied once and removed.
        this.m_dataHolder.setOrderDataWithDefaults(this.m_orderSubscription.getOrderView(), true, attachType);
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey("atws.activity.order.data.duplicate")) {
            final OrderDataParcelFactory orderDataParcelFactory = extras.getParcelable("atws.activity.order.data.duplicate");
            this.m_dataHolder.applyParcelData(orderDataParcelFactory);
            extras.remove("atws.activity.order.data.duplicate");
        }
        final ContractOrder contractOrder = this.m_orderSubscription.getOrderRules();
        this.showPresetsErrorMessageIfNeeded((contractOrder != null) ? contractOrder.getRulesHolder() : null);
    }
    
    private void showPresetsErrorMessageIfNeeded(final OrderRulesHolder orderRulesHolder) {
        final String errorMessage = (orderRulesHolder != null) ? orderRulesHolder.getErrorMessage() : null;
        // The preset error dialog is shown only for new orders, and only when the rules carry a
        // message.
        if (AppLog.isNotEmpty(errorMessage) && this.m_orderId == null) {
            final Bundle bundle = new Bundle();
            bundle.putString("ERROR_MESSAGE", errorMessage);
            this.showDialog(124, bundle);
        }
    }
    
    public void onQuantityChanged(final Double quantity) {
        // The quantity is truncated to an int, so 2.7 becomes 2, and null becomes 1.
        this.m_orderSubscription.scheduleQuantityChange(this.m_side, (quantity != null) ? quantity.intValue() : 1);
    }
    
    @Override
    public List<ConfigItem<? extends Object>> configItemsList() {
        // Menu items are rebuilt on each call from the current settings and rules. Settings items
        // are added only when the holder's account is not allowed.
        final ArrayList<ConfigItem<? extends Object>> list = new ArrayList<ConfigItem<? extends Object>>();
        ConfigItemsHelper.addItems(this, list);
        list.add(new ConfigItem<Object>(ResourceStrings.getString(R.string.CANCEL_ALL_ORDERS), ConfigItem.Kind.ACTION, () -> showDialog(134), null, "CancelAllOrders"));
        // Toggling account data updates the holder and reloads the order, so the rows reflect the
        // new setting.
        list.add(new ConfigItem(ResourceStrings.getString(R.string.DISPLAY_ACCOUNT_DATA), ConfigItem.Kind.CHECK_BOX_DISMISS, () -> {
            PersistentSettings.instance.setShowAccountData(!PersistentSettings.instance.isShowAccountData());
            m_dataHolder.updateAccountData();
            m_orderSubscription.reloadOrder();
        }, PersistentSettings.instance.isShowAccountData(), "ShowAccountData"));
        if (Control.getInstance().getReadOnlyState().isIbotShortcutsEnabled()) {
            list.add(new ConfigItem<Object>(ResourceStrings.getString(R.string.DISPLAY_ASK_IBOT), ConfigItem.Kind.CHECK_BOX_DISMISS, () -> {
                final boolean showAskIbot = !PersistentSettings.instance.isShowAskIbot();
                PersistentSettings.instance.setShowAskIbot(showAskIbot);
                m_dataHolder.updateIBotRowVisibility();
            }, PersistentSettings.instance.isShowAskIbot(), !dataHolder().isSimplifiedView(), "ShowAskIbot"));
        }
        list.add(new ConfigItem<Object>(ResourceStrings.getString(R.string.USE_SIMPLE_TRANSMIT_BUTTON), ConfigItem.Kind.CHECK_BOX_DISMISS, () -> {
            final boolean simpleTransmit = !PersistentSettings.instance.isSimpleTransmit();
            PersistentSettings.instance.setSimpleTransmit(simpleTransmit);
            m_transmitSlider.setAccessibilityMode(simpleTransmit);
            m_transmitModifySlider.setAccessibilityMode(simpleTransmit);
            m_cancelSlider.setAccessibilityMode(simpleTransmit);
        }, PersistentSettings.instance.isSimpleTransmit(), "SimplifiedUserInterface"));
        if (Control.getInstance().getReadOnlyState().isSimplifiedOrderEntryEnabled()) {
            list.add(new ConfigItem<Object>(ResourceStrings.getString(R.string.SHOW_MORE_OPTIONS), ConfigItem.Kind.CHECK_BOX_DISMISS, () -> dataHolder().showSwitchOutside(), UserPersistentStorage.instance() != null && !UserPersistentStorage.instance().isShowMoreDismissed(), dataHolder().isNewOrderOrEditable(), "ShowMoreLessOptions"));
        }
        if (Control.getInstance().getReadOnlyState().isAllowOrderPresets()) {
            // With presets allowed and rules known, the edit item opens this contract's preset
            // when the rules come from one and the main settings screen otherwise.
            final ContractOrder contractOrder = this.m_orderSubscription.getOrderRules();
            if (contractOrder != null) {
                final OrderRulesHolder rulesHolder = contractOrder.getRulesHolder();
                final boolean presetFlag = rulesHolder != null && rulesHolder.isPreset();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (presetFlag) {
                            TradingSettingsActivity.openSpecificTickerPreset(OrderEditActivity.this, OrderEditActivity.this.record().getConid(), true, getTradingSettingsRequestCode());
                        }
                        else {
                            TradingSettingsActivity.openMainScreen(OrderEditActivity.this, getTradingSettingsRequestCode());
                        }
                    }
                };
                final String title = ResourceStrings.getString(presetFlag ? R.string.EDIT_ORDER_PRESETS : R.string.TRADING_SETTINGS);
                list.add(new ConfigItem<>(title, ConfigItem.Kind.ACTION, runnable, null, "EditPreset"));
                final ExchangeInfo exchangeInfo = this.record().getExchangeInfo();
                final boolean noPresetName = rulesHolder != null && AppLog.isEmpty(rulesHolder.getPresetName());
                final boolean hasPrimaryExchange = exchangeInfo != null && AppLog.isNotEmpty(exchangeInfo.getPrimary());
                // A create item is added only for a preset without a name on a contract with a
                // primary exchange.
                if (presetFlag && noPresetName && hasPrimaryExchange) {
                    list.add(new ConfigItem<>(String.format(ResourceStrings.getString(R.string.CREATE_PRESET_X), ViewUtils.formatText(exchangeInfo.getPrimary())), ConfigItem.Kind.ACTION, new Runnable() {
                        @Override
                        public void run() {
                            TradingSettingsActivity.openSpecificTickerPreset(OrderEditActivity.this, OrderEditActivity.this.record().getConid(), false, getTradingSettingsRequestCode());
                        }
                    }, null, "CreatePreset"));
                }
            }
        }
        if (Control.getInstance().getReadOnlyState().isPostTradeExperienceEnabled()) {
            list.add(new ConfigItem<Object>(ResourceStrings.getString(R.string.POST_ORDER_STATUS_SCREEN), ConfigItem.Kind.CHECK_BOX_DISMISS, () -> PersistentSettings.instance.setPostOrderStatus(!PersistentSettings.instance.isPostOrderStatus()), PersistentSettings.instance.isPostOrderStatus(), true, "ShowPostOrderStatusScreen"));
        }
        if (this.m_dataHolder != null && !AccountManager.instance().isAllowed(this.m_dataHolder.getAccount())) {
            ConfigItemsHelper.addSettingsItems(this, list);
        }
        return list;
    }
    
    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(final WebAppComponentType.WebAppComponentKind webAppComponentKind) {
        // Only the performance kind has a wrapper. Other kinds log and return null.
        if (webAppComponentKind == WebAppComponentType.WebAppComponentKind.PERF) {
            return (m_performanceDetailsHeader != null) ? m_performanceDetailsHeader.getWebViewWrapper() : null;
        }
        AppLog.error("WebViewWrapper from OrderEditActivity is requested for unknown screenType = " + webAppComponentKind);
        return null;
    }
    
    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(final String sectionId) {
        // Only the performance section ID is served, and only after its header is inflated.
        if (AppLog.matchesText(PersistentAccess.PERFORMANCE.id(), sectionId)) {
            if (m_performanceDetailsHeader == null) {
                AppLog.error("OrderEditActivity.webViewWrapper: Performance Header isn't initialized");
                return null;
            }
            return m_performanceDetailsHeader.getWebViewWrapper();
        } else {
            AppLog.error("OrderEditActivity.webViewWrapper: doesn't support section with ID=" + sectionId);
            return null;
        }
    }
    
    public void openTradingSettingsActivity(final boolean oppisim) {
        TradingSettingsActivity.openSpecificTickerPreset(this, this.record().getConid(), oppisim, this.getTradingSettingsRequestCode());
    }
    
    public void openTradingSettingsOnDecisionMakerPage() {
        TradingSettingsActivity.openDecisionMaker(this, this.getTradingSettingsRequestCode());
    }
    
    protected int getTradingSettingsRequestCode() {
        // With no pending edits the settings screen returns the restart code and the ticket
        // relaunches. With pending edits it returns the preset-changed code, which asks first.
        return (this.m_dataHolder != null && !this.m_dataHolder.hasAnyPendingEditing()) ? ActivityRequestCodes.REQUEST_SETTINGS_RESTART : ActivityRequestCodes.REQUEST_PRESET_CHANGED;
    }
    
    public void invokeMidPriceHelpDialog() {
        // When mid-price help is enabled the rules are refreshed instead of opening the sheet
        // here.
        if (Control.getInstance().getReadOnlyState().isMidPriceHelpEnabled()) {
            this.getSubscription().refreshOrderRules();
        }
        else {
            this.showMidPriceHelpDialog();
        }
    }

    public void showMidPriceHelpDialog() {
        final Bundle arguments = new Bundle();
        arguments.putParcelable("atws.contractdetails.data", m_contract);
        arguments.putChar("atws.act.contractdetails.orderSide", this.m_side);
        arguments.putBoolean("atws.activity.order.midprice.is.new.order", this.m_dataHolder != null && m_dataHolder.isNewOrder());
        // An existing sheet is reused and shown only when not already added. Arguments are set
        // only before showing.
        Fragment fragmentByTag = this.getSupportFragmentManager().findFragmentByTag(MIDPRICE_HELP_TAG);
        MidPriceHelpBottomSheet sheet;
        if (fragmentByTag != null) {
            sheet = (MidPriceHelpBottomSheet) fragmentByTag;
        } else {
            sheet = new MidPriceHelpBottomSheet();
        }
        if (!sheet.isAdded()) {
            sheet.setArguments(arguments);
            sheet.show(this.getSupportFragmentManager(), MIDPRICE_HELP_TAG);
        }
    }
    
    @Override
    protected View wrapContentPanelIfNeeded(final View view) {
        // The content is wrapped in the sliding pane before the superclass wraps it.
        return super.wrapContentPanelIfNeeded(this.wrapInSlidingPaneIfNeeded(view));
    }

    public void updateSnapshotButton()
    {
        m_pricePanel.updateSnapshotAvailability();
        if (m_chartPriceSelectFragment != null) {
            m_chartPriceSelectFragment.updateSnapshotButton();
        }
    }

    private View wrapInSlidingPaneIfNeeded(View original)
    {
        // With chart trader enabled the content goes into the left frame of a sliding layout and
        // the chart into the right frame. Otherwise the view is returned unchanged.
        if (Control.getInstance().getReadOnlyState().isChartTraderEnabled())
        {
            ViewUtils.prepareSlidingLayout();
            View content = getLayoutInflater().inflate(R.layout.right_sliding_panel, null);

            m_slidingPanel = content.findViewById(R.id.sliding_panel);
            m_slidingPanel.setSliderFadeColor(ResourceStrings.getColor(R.color.price_selector_panel_fade_color));

            FrameLayout leftFrame = content.findViewById(R.id.sliding_main);
            leftFrame.addView(original);

            View rightChildView = getLayoutInflater().inflate(R.layout.chart_trader, null);
            m_slidingPanelRight = content.findViewById(R.id.sliding_right);
            m_slidingPanelRight.addView(rightChildView);
            m_indicator = rightChildView.findViewById(R.id.chart_trader_indicator);
            m_overlay = rightChildView.findViewById(R.id.overlay);

            RoundFrameLayout roundFrameLayout = rightChildView.findViewById(R.id.chart_trader_content);
            float cornerRadius = ResourceStrings.getDimensionPixelSize(R.dimen.chart_trader_corner_radius);
            roundFrameLayout.setCornerRadii(cornerRadius, 0, 0, cornerRadius);

            m_tabs = rightChildView.findViewById(R.id.chart_toolbar_tab);

            // The chart button calls closePane, and the listener below recolours and pads the
            // panes as they slide.
            m_chartTraderBtn = content.findViewById(R.id.chart_trader_btn);
            m_chartTraderBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    m_slidingPanel.closePane();
                    ViewUtils.animateClick(view);
                }
            });

            m_slidingPanel.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener()
            {
                @Override
                public void onPanelSlide(View panel, float slideOffset)
                {
                    applyAlpha(slideOffset);
                    updateStartEndPadding(slideOffset);
                }

                @Override
                public void onPanelOpened(View panel)
                {
                    getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                }

                @Override
                public void onPanelClosed(View panel)
                {
                    getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                    m_slidingPanel.requestFocus();
                    updateChartSize();
                }
            });
            return content;
        }
        else
        {
            return original;
        }
    }

    private void updateStartEndPadding(float slideOffset)
    {
        // At density 2 the end padding starts at 40 px. Offset 0 gives start 56 and end 0, offset
        // 0.5 gives 36 and 20, and offset 1 gives 16 and 40.
        float density = m_slidingPanelRight.getContext().getResources().getDisplayMetrics().density;

        int paddingEndInitial = (int) (20 * density);
        int paddingShift = (int) (paddingEndInitial * (1 - slideOffset));

        updateStartPadding(m_slidingPanelRight, (int) (8 * density) + paddingShift);
        updateEndPadding(m_slidingPanelRight, paddingEndInitial - paddingShift);
    }

    private void updateChartSize()
    {
        if (m_chartPriceSelectFragment != null)
        {
            m_chartPriceSelectFragment.updateChartSize();
        }
    }

    private void applyAlpha(float offset)
    {
        // Works only while the chart trader shows. Indicator and overlay fade in with the offset,
        // the tabs fade out, and the background blends toward gray by up to half at offset 0.
        if (m_chartTraderShown)
        {
            m_indicator.setAlpha(offset);
            m_overlay.setAlpha(offset);
            float inverseOffset = 1 - offset;
            m_tabs.setAlpha(inverseOffset);

            if (m_chartPriceSelectFragment != null)
            {
                m_chartPriceSelectFragment.applyAlpha(offset);
            }

            int blendedColor = ColorUtils.blendARGB(Colors.BACKGROUND, Color.GRAY, inverseOffset * 0.5f);
            m_slidingPanel.setBackgroundColor(blendedColor);
        }
    }

    private void deleteAlpha()
    {
        m_indicator.setAlpha(0);
        m_overlay.setAlpha(0);
        m_tabs.setAlpha(0);

        if (m_chartPriceSelectFragment != null)
        {
            m_chartPriceSelectFragment.deleteAlpha();
        }

        m_slidingPanel.setBackgroundColor(Colors.BACKGROUND);
    }

    @Override
    public void showChartTrader(boolean show)
    {
        // Acts only on a real change. Before the layout's first pass, visibility is posted and
        // applied only if the requested state still matches when it runs.
        if (m_slidingPanelRight != null && m_chartTraderShown != show)
        {
            deleteAlpha();
            if (m_slidingPanel.isFirstLayout())
            {
                m_slidingPanelRight.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (m_chartTraderShown == show)
                        {
                            ViewUtils.setVisibleIf(m_slidingPanelRight, show);
                        }
                    }
                });
            }
            else
            {
                ViewUtils.setVisibleIf(m_slidingPanelRight, show);

                if (show)
                {
                    updateStartEndPadding(m_slidingPanel.isOpen() ? 1 : 0);
                }
            }

            // this build's SlidingPaneLayout (1.2) holds the chart pane in a wrapper of its own: hidden with it, or the ticket stays clipped
            ViewUtils.setVisibleIf((View) m_slidingPanelRight.getParent(), show);
            if (!show)
            {
                m_slidingPanel.setBackgroundColor(Colors.BACKGROUND);
            }

            // While shown, the toolbar and root layout get end padding so nothing sits under the
            // chart pane.
            int padding = show ? ResourceStrings.getDimensionPixelSize(R.dimen.oe_slider_preview) : 0;
            updateEndPadding(getTwsToolbar(), padding);
            updateEndPadding(findViewById(R.id.root_layout), padding);
            m_chartTraderShown = show;
            if (!show && m_chartPriceSelectFragment != null)
            {
                m_chartPriceSelectFragment.hideChartSettingsDialog();
            }

            if (m_chartTraderShown)
            {
                // The fades are applied after layout, from whether the pane is open at that time.
                m_slidingPanel.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        applyAlpha(m_slidingPanel.isOpen() ? 1 : 0);
                    }
                });
            }
            if (show)
            {
                m_chartPriceSelectFragment.updateSnapshotButton();
            }
        }
    }

    private static void updateEndPadding(View view, int padding)
    {
        if (view != null)
        {
            view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), padding, view.getPaddingBottom());
        }
    }

    private static void updateStartPadding(View view, int padding)
    {
        if (view != null)
        {
            view.setPaddingRelative(padding, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        }
    }

    public static void startOrderEditActivity(final Activity activity, final Order order, final Boolean sameRecord, final Double price) {
        // Opens a placed order with its own side and order ID.
        startOrderEditActivity(activity, order, sameRecord, price, order.getSideCode(), order.getOrderId());
    }
    
    private static void startOrderEditActivity(final Activity activity, final Order order, final Boolean sameRecord, final Double price, final Character side, final Long orderId) {
        // Builds the contract extras from the order's columns, then launches without origin or
        // availability.
        startOrderEditActivity(activity, sameRecord, price, new ActivityExtras(order.getConidExch(), order.getSymbol(), order.getColumnText(ColumnIds.EXCHANGE), order.getColumnText(ColumnIds.CURRENCY), null, order.getSymbol(), null, null, order.getColumnText(ColumnIds.SEC_TYPE), null, order.getDescription()), side, orderId, null, null);
    }
    
    public static void startOrderEditActivity(final Activity activity, final Boolean sameRecord, final Double price, final ActivityExtras activityExtras, final Character side, final Long orderId, final String orderOrigin) {
        startOrderEditActivity(activity, sameRecord, price, activityExtras, side, orderId, orderOrigin, null);
    }
    
    /**
     * With an order id, the price goes to dominant_price for the existing order; without one, to
     * initial_dominant_price. Any non-null sameRecord sets the sameRecord extra to true, even false.
     */
    public static void startOrderEditActivity(final Activity activity, final Boolean sameRecord, final Double price, final ActivityExtras activityExtras, final Character side, final Long orderId, final String orderOrigin, final String mktDataAvailability) {
        final Intent intent = new Intent(activity, OrderEditActivity.class);
        intent.putExtra("atws.contractdetails.data", activityExtras);
        intent.putExtra("atws.act.contractdetails.orderSide", side);
        if (orderId != null) {
            intent.putExtra("atws.act.order.orderId", orderId);
            if (price != null) {
                intent.putExtra("atws.act.order.dominant_price", price);
            }
        }
        else if (price != null) {
            intent.putExtra("atws.act.order.initial_dominant_price", price);
        }
        if (sameRecord != null) {
            intent.putExtra("atws.activity.orders.sameRecord", true);
        }
        if (AppLog.isNotEmpty(orderOrigin)) {
            intent.putExtra("atws.act.contractdetails.orderOrigin", orderOrigin);
        }
        if (AppLog.isNotEmpty(mktDataAvailability)) {
            intent.putExtra("atws.form.quotes.mktDataAvailability", mktDataAvailability);
        }
        activity.startActivity(intent);
    }
    
    @Override
    public Object getCurrentPrice(final OrderPriceType orderPriceType) {
        // Price types outside these four cases return null.
        switch (orderPriceType) {
            case limit: {
                return this.m_dataHolder.getQuantityValue();
            }
            case stop: {
                return this.m_dataHolder.getPriceValue();
            }
            case trigger: {
                return this.m_dataHolder.getTriggerValue();
            }
            case priceCap: {
                return this.m_dataHolder.getAmountValue();
            }
            default: {
                return null;
            }
        }
    }
    
    @Override
    public void setPrice(final OrderPriceType orderPriceType, final double price) {
        // Price types outside these four cases are ignored.
        switch (orderPriceType) {
            case limit: {
                this.m_dataHolder.setCashQty(price);
                break;
            }
            case stop: {
                this.m_dataHolder.setPriceValue(Double.valueOf(price));
                break;
            }
            case trigger: {
                this.m_dataHolder.setTriggerValue(Double.valueOf(price));
                break;
            }
            case priceCap: {
                this.m_dataHolder.setAmountValue(Double.valueOf(price));
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public void showPresetInfo() {
        // With delayed data a tooltip is anchored to the preset error view. Otherwise the preset
        // dialog opens.
        if (this.isDataDelayed()) {
            this.showTooltip(TooltipFactory.getInstance().createTooltip(this, TooltipType.PRESET_ERROR_HELP, 49), this.findViewById(R.id.preset_applied_error));
        }
        else {
            this.showDialog(125);
        }
    }
    
    public boolean isDataDelayed() {
        return MarketDataUtils.DELAY_CHECK.isDelayed(this.m_record.getMktDataAvailability());
    }
    
    public void markPriceCapAsChangedByUser() {
        this.m_dataHolder.resetProfitTakerState();
    }
    
    public boolean requestSnapshot() {
        return this.m_orderSubscription.requestSnapshot();
    }
    
    @Override
    public boolean isNewOrder() {
        // False before the data holder exists.
        return m_dataHolder != null && m_dataHolder.isNewOrder();
    }

    @Override
    public boolean isManualOrderTimeSupported() {
        return Account.requiresManualTime(m_dataHolder.getAccount());
    }

    public void showManualOrderTimeWarningDialog(final Account account) {
        this.getSubscription().showManualOrderTimeWarning(account);
    }
    
    public void updateFractionsAd() {
        // Posted to the UI thread, since callers may be on another thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OrderEditActivity.this.dataHolder().refreshCashQtyAd();
            }
        });
    }
    
    public void showFractionalSharesHelpDialog() {
        final Fragment fragmentByTag = this.getSupportFragmentManager().findFragmentByTag(FRAC_SHARES_HELP_TAG);
        FracSharesHelpBottomSheet sheet;
        if (fragmentByTag != null) {
            sheet = (FracSharesHelpBottomSheet) fragmentByTag;
        } else {
            sheet = new FracSharesHelpBottomSheet();
        }
        if (!sheet.isAdded()) {
            sheet.show(this.getSupportFragmentManager(), FRAC_SHARES_HELP_TAG);
        }
    }

    public void onAccountsListChanged() {
        // Only a finished order is refreshed when the account list changes.
        if (isOrderDone(m_orderSubscription.getOrderView())) {
            updateMainOrderFromOrderData();
        }
    }

    public void setMessageState(String message) {
        m_orderSubscription.showError(message);
    }

    public void enableFracShares() {
        // Opens the fractions link through SSO. A missing link shows a loading failure toast.
        final String link = atws.shared.persistent.ColumnDataStore.instance().getUrl("FRACTIONS_AD");
        if (link != null) {
            SsoAuthenticator.handleSsoLink(this, link);
        } else {
            Toast.makeText(this, ResourceStrings.getString(R.string.LOADING_FAILED), Toast.LENGTH_LONG).show();
        }
    }

    public void syncPageConfigMenu() {
        baseLogic().refreshNavMenu();
    }

    public void setBuyingPowerAvailableFunds(String text, boolean activeMargin) {
        // Posted to the UI thread and skipped when the data holder is gone.
        runOnUiThread(() -> {
            if (m_dataHolder != null) {
                m_dataHolder.setPresetLabel(text, activeMargin);
            }
        });
    }

    public void clearFailedOrderState() {
        // A fresh local ID is issued and the order ID dropped, so the next transmit is sent as a
        // new order.
        if (this.m_localOrderId != null) {
            this.m_localOrderId = Long.toString(SystemClock.elapsedRealtime());
        }
        this.m_orderId = null;
    }

    private void postTradeLinksRequest() {
        LinksCache.getInstance().requestLinks("posttrade", new LinksCallback() {
            @Override
            public void onLinks(final Map<String, List<LinkItem>> map) {
                if (AppLog.isVerbose()) {
                    AppLog.debug("OrderEditActivity.postTradeLinksRequest links for post trade webapp received");
                }
            }

            @Override
            public void onError(final String reason) {
                AppLog.error("OrderEditActivity.postTradeLinksRequest links receive failed. Reason: " + reason);
            }
        });
    }

    @Override
    public long orderId() {
        return m_orderId;
    }

    /** Whether the ticket shows a placed order (one it was opened for, or placed). */
    boolean hasOrderId() {
        // False for both null and zero, the two forms the ID takes before an order is placed.
        return m_orderId != null && m_orderId != 0L;
    }

    @Override
    public boolean cancelIsAllowed() {
        // Cancel needs a logged-in session and an active, valid order.
        return Control.getInstance().isLoggedIn() && (m_orderSubscription.getOrderView().isValid() && OrderStatus.isActive(m_orderSubscription.getOrderView().getStatus()));
    }

    @Override
    public void cancelStarted() {
        // The manual cancel flow enables submit when it starts. The negative callback disables
        // submit and resets the sliders.
        m_orderSubscription.setSubmitEnabled(true);
    }

    @Override
    public Runnable negativeCalBack() {
        return new Runnable() {
            @Override
            public void run() {
                m_orderSubscription.setSubmitEnabled(false);
                resetSliders();
            }
        };
    }

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        return m_dialogDismissListener;
    }

    @Override
    public CancelOrderProcessor cancelOrderProcessor() {
        return m_orderSubscription.getOrderParams();
    }

    private void addContractDetailsExtras(final Intent intent) {
        intent.putExtra("atws.contractdetails.data", m_contract);
        // The intent receives the contract extras and the counter of this ticket's subscription
        // key.
        intent.putExtra("atws.contractdetails.index", this.createSubscriptionKey().counter());
    }
    
    static {
        FLAGS = new ColumnSpec(ColumnIds.COLUMN_W, ColumnIds.COLUMN_A, ColumnIds.COLUMN_B, ColumnIds.COLUMN_C, ColumnIds.COLUMN_D, ColumnIds.COLUMN_E, ColumnIds.COLUMN_F, ColumnIds.COLUMN_G, ColumnIds.COLUMN_S, ColumnIds.COLUMN_I, ColumnIds.COLUMN_J, ColumnIds.COLUMN_Q, ColumnIds.COLUMN_R, ColumnIds.COLUMN_V2, ColumnIds.COLUMN_V, ColumnIds.COLUMN_AM, ColumnIds.COLUMN_AH, ColumnIds.COLUMN_AY, ColumnIds.COLUMN_T, ColumnIds.COLUMN_P, ColumnIds.COLUMN_U, ColumnIds.COLUMN_BL, ColumnIds.COLUMN_BC, ColumnIds.COLUMN_U2);
    }
    
    private final Runnable ORDER_CANCELER = new Runnable() {
        @Override
        public void run() {
            cancelOrder();
        }
    };
    private final Runnable ORDER_TRANSMITER = new Runnable() {
        @Override
        public void run() {
            transmitOrder();
        }
    };
    private final Runnable TRANSMIT_UNLOCKER = new Runnable() {
        @Override
        public void run() {
            m_orderSubscription.setSubmitEnabled(false);
        }
    };
    /**
     * Routes snapshot updates into the same updateFromRecord path as live updates.
     */
    private final RecordUpdateListener m_snapshotListenable = new RecordUpdateListener() {
        @Override
        public void updateFromRecord(OrderRecord record) {
            OrderEditActivity.this.updateFromRecord(record);
        }
    };
    private final Runnable m_mainOrderUpdater = new Runnable() {
        @Override
        public void run() {
            // Skips a ticket that is closing. Otherwise the submitted ID goes into both intents,
            // so a recreation or restart reopens this order.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (m_orderSubscription.getOrderView().isValid() && m_orderSubscription.getOrderView() instanceof OrderView.GuardedOrderView) {
                getIntent().putExtra("atws.act.order.orderId", m_orderSubscription.getSubmittedOrderId());
                m_restartIntent.putExtra("atws.act.order.orderId", m_orderSubscription.getSubmittedOrderId());
                m_dataHolder.setOrderData(m_orderSubscription.getOrderView());
                // the ticket describes the order as it is now, not as its extras described it when it opened
                final String description = m_orderSubscription.getOrderView().getNameText();
                if (AppLog.isNotEmpty(description)) {
                    m_pricePanel.setTitle(description);
                }
                // A finished order is locked before the rows and buttons are refreshed.
                checkOrderIsDone(m_orderSubscription.getOrderView().getStatus());
                m_dataHolder.onRowChanged(m_orderSubscription.getOrderView().getOrderSpec(), true);
                checkButtons();
                m_dataHolder.refreshEnabledState();
                m_dataHolder.setScrollVisible(true);
                m_dataHolder.checkVisibility();
            }
        }
    };
    private final Runnable m_exit = new Runnable() {
        @Override
        public void run() {
            // Guards against finishing twice, since the back key, dialogs and the cancel timer can
            // all trigger it.
            if (!isFinishing()) {
                finish();
            }
        }
    };
    private final TwsSlider.SubmitListener m_sliderListener = new TwsSlider.SubmitListener() {
        @Override
        public void onSubmit(View view) {
            submitSlider(view, false);
        }
        @Override
        public void onAccessibilityClick(View view) {
            submitSlider(view, true);
        }
        private void submitSlider(View view, boolean fromAccessibility) {
            // Nothing happens without a login. Transmit or modify while no change is pending goes
            // through the restricted, confirm, fractions and muni checks in that order.
            if (!Control.getInstance().isLoggedIn())
                return;
            final boolean previewReady = m_orderSubscription.isOrderChanged();
            final boolean clicked = view == m_transmitSlider || view == m_transmitModifySlider;
            if (!previewReady && clicked) {
                Account account = m_dataHolder.getAccount();
                if (account != null && account.isRestricted()) {
                    showDialog(91);
                } else {
                    boolean isAlwaysConfirm = Control.getInstance().getReadOnlyState().isAlwaysWarnSensitiveActions();
                    // The fractional warning applies to trading accounts that are not closing a
                    // position, for fractional orders that are limited or, when new, use cash
                    // quantity.
                    boolean showFractionsAlert = !AppLog.orDefault(m_closePosition, false) && account != null && account.isTradingAccount()
                            && dataHolder().isFractionalOrder() && (dataHolder().isOrderTypeLimited() || dataHolder().isCashQtyEnabled() && dataHolder().isNewOrder());
                    if (isAlwaysConfirm) {
                        showDialog(94);
                    } else if (showFractionsAlert) {
                        showDialog(164);
                    } else {
                        MuniInfo muniInfo;
                        if (m_orderSubscription.getOrderRules() != null) {
                            muniInfo = m_orderSubscription.getOrderRules().getMuniInfo();
                        } else {
                            muniInfo = null;
                        }
                        // Bonds whose rules carry an HTML muni message get the compliance prompt
                        // first; other orders run the transmit task directly.
                        if (ContractInfo.BOND.matches(record().getSecType()) && muniInfo != null && AppLog.isNotEmpty(muniInfo.getHtmlMessage())) {
                            showDialog(138);
                        } else {
                            m_orderTransmitTask.run();
                        }
                    }
                }
            } else if (view == m_cancelSlider) {
                // An accessibility click on cancel asks for confirmation. A swipe enables submit
                // and starts the cancel at once.
                if (fromAccessibility) {
                    OrderEditActivity.this.showDialog(12);
                } else {
                    m_orderSubscription.setSubmitEnabled(true);
                    cancelOrder();
                }
            } else if (view == m_muniPreviewButton)
                togglePreview();
        }
    };

    private final View.OnClickListener m_buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!Control.getInstance().isLoggedIn())
                return;
            // The cancel button drops pending edits and, for a placed order, restores its data and
            // collapses the preview before the quantity is rescheduled.
            if (view == m_transmitCancelButton) {
                m_dataHolder.clearSubmitState();
                if (isOrderEditModeWithRecord()) {
                    m_dataHolder.restoreOrderData(m_orderSubscription.getOrderView());
                    collapseOrderPreview();
                }
                onQuantityChanged(m_dataHolder.getCurrentPrice());
            } else if (view == m_previewButton)
                togglePreview();
        }
    };
    private final Runnable m_orderTransmitTask = new Runnable() {
        @Override
        public void run() {
            // Stops when full authentication has to run first. Focus moves to quantity so
            // validation sees the current rows.
            if (startFullAuthIfNeeded())
                return;
            m_dataHolder.focusQuantity();
            final String correctErrorsMessage = m_dataHolder.getCorrectErrorsMessage();
            if (AppLog.isNotEmpty(correctErrorsMessage)) {
                m_orderSubscription.showError(correctErrorsMessage);
                resetSliders(); // refused: the slider goes back, ready for the corrected order
            } else {
                // Submit is enabled before sending. Simple transmit sends through the confirmation
                // dialog instead.
                m_orderSubscription.setSubmitEnabled(true);
                if (PersistentSettings.instance.isSimpleTransmit()) {
                    showDialog(11);
                } else {
                    transmitOrder();
                }
            }
        }
    };
    private final DialogInterface.OnDismissListener m_dialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Any dismissed dialog disables submit, so a closed confirmation does not leave submit
            // enabled.
            m_orderSubscription.setSubmitEnabled(false);
        }
    };
    private final DataSetObserver m_childOrdersObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Changes in the child orders list refresh the preset state of the data holder.
            final OrderEntryDataHolder dataHolder = OrderEditActivity.this.dataHolder();
            if (dataHolder != null) {
                dataHolder.refreshPresetState();
            }
        }
    };

    private void togglePreview() {
        // Focused edits are committed before toggling. Opening the preview hides the credit and
        // debit labels until its data arrives.
        m_dataHolder.flushFocusedEdits();
        boolean enable = !m_dataHolder.isPreviewShown();
        m_dataHolder.setPreviewShown(enable);
        m_dataHolder.configureFab(m_previewButton);
        if (enable) {
            checkOrderPreviewCreditDebitLabel(true);
        }
        checkButtons();
    }

    private void transmitOrder() {
        // Without a login submit is disabled and nothing is sent. Invalid data becomes the
        // progress model's error message.
        if (Control.getInstance().isLoggedIn()) {
            m_orderSubscription.hideHourglass();
            TableModel tableModel = m_orderSubscription.getProgress();
            try {
                Control.getInstance().submitOrderRequest(createOrderRequest(true), tableModel);
            } catch (InvalidDataException e) {
                tableModel.setErrorMessage(e.getMessage());
            }
        } else {
            m_orderSubscription.setSubmitEnabled(false);
        }
    }

    public OrderRequest createOrderRequest(boolean transmitOrder) throws InvalidDataException {
        // The request carries the conid, the order ID (null for new), the local ID, close,
        // partition and origin. Muni compliance data is added when the rules have it.
        OrderRequest orderRequest = m_dataHolder.createOrderRequest(record().getConid(), this.m_orderId, m_localOrderId, m_closePosition, transmitOrder, m_partitionId);
        orderRequest.setOrderOrigin(buildOrderOrigin());
        ContractOrder contractOrder = getSubscription().getOrderRules();
        MuniInfo muniInfo = contractOrder != null ? contractOrder.getMuniInfo() : null;
        if (muniInfo != null) {
            orderRequest.setMuniComplianceData(muniInfo.getComplianceData());
        }
        return orderRequest;
    }

    private String buildOrderOrigin() {
        Intent intent = getIntent();
        String orderOrigin = intent != null ? intent.getStringExtra("atws.act.contractdetails.orderOrigin") : null;
        // An active chart trader subscription replaces the origin from the intent.
        if (m_chartPriceSelectFragment != null && m_chartPriceSelectFragment.getSubscription().isActive()) {
            orderOrigin = "ChartTrOE";
        }
        return orderOrigin;
    }

    private void cancelOrder() {
        // ManualCancelController asks for a cancel time when the account needs one.
        new ManualCancelController(this).startCancel(this.m_dataHolder.getAccount());
    }

    @Override
    public void updateFromRecord(final OrderRecord record) {
        // Runs on the UI thread. In incomplete-VDR mode a true result from setSnapshotMode hooks
        // up the snapshot model and refreshes the order. Updates carrying the ticket's own record
        // object are then ignored, so only other record objects reach the panel.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MarketDataUtils.isIncompleteVdr(record.getMktDataAvailability())) {
                    if (m_pricePanel.setSnapshotMode(true)) {
                        setSnapshotListenerIfNeeded();
                        m_orderSubscription.refreshOrderData();
                        if (m_chartPriceSelectFragment != null) {
                            m_chartPriceSelectFragment.switchToSnapshotMode();
                        }
                    } else if (record == record()) {
                        return;
                    }
                }
                updateCommissionIndicator(record);
                updateFromRecordUi(record);
                if (m_dataHolder != null) {
                    m_dataHolder.refreshRowsAfterChange();
                }
            }
        });
    }

    private void updateCommissionIndicator(OrderRecord record) {
        ExchangeInfo exchangeInfo = record.getExchangeInfo();
        // Shown only while the preview button is visible: the free text for commission-free
        // exchanges, otherwise the preview prompt when enhanced preview is on.
        boolean isCommissionFree = exchangeInfo != null && exchangeInfo.isCommissionFree();
        boolean isCommissionIndicatorVisible = m_previewButton.getVisibility() == View.VISIBLE;
        if (isCommissionIndicatorVisible && isCommissionFree) {
            m_commissionCostsText.setText(m_commissionFreeSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
            m_commissionShadow.setVisibility(View.VISIBLE);
        } else if (isCommissionIndicatorVisible && Control.getInstance().getReadOnlyState().isEnhancedOrderPreviewEnabled()) {
            m_commissionCostsText.setText(m_commissionPreviewSpannable);
            m_commissionCostsText.setVisibility(View.VISIBLE);
            m_commissionShadow.setVisibility(View.VISIBLE);
        } else {
            m_commissionCostsText.setVisibility(View.GONE);
            m_commissionShadow.setVisibility(View.GONE);
        }
    }

    @Override
    public BaseActivity activity() {
        return this;
    }

    @Override
    protected int customTitleLayoutId()
    {
        // Side tickets use the spinner title layout, and any other side uses the original one.
        return m_side == 'B' || m_side == 'S' ?
            R.layout.window_title_spinner_back
            : R.layout.window_title_spinner_back_original;
    }

    @Override
    protected int listId()
    {
        return R.id.live_orders_list;
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 169;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean supportsTooltips() {
        return true;
    }

}
