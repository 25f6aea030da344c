/*
 * Drives one contract's details screen. It reads the contract and its live record from the
 * launching intent, then builds a price panel, an optional embedded chart, a trade button panel
 * and a user-ordered list of expandable sections. Record updates reach the screen through an
 * OrderModel held by the ContractSubscription; its updateFromRecord callback posts
 * updateFromRecordUi to the UI thread, which refreshes the caption, price panel, sections,
 * partition sections and buttons. The subscription is reused across recreation and carries the
 * record listener, the chart state and the selected order, so getSubscription must run before
 * anything reads m_subscription. Section order and expansion are saved to user storage on pause
 * and compared on resume to decide whether to rebuild and resubscribe.
 */
package atws.activity.contractdetails2;

import app.orders.Order;
import orders.OrderType;
import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OrderRecord;
import control.OrderSide;
import app.control.QsSessionManager;

import partitions.PartitionAllocation;
import partitions.PartitionAllocations;
import partitions.PartitionFlags;

import columns.ColumnIds;
import columns.ColumnSpec;

import utils.AppLog;
import utils.DebugLogger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import atws.activity.calendar.CalendarExportHost;
import atws.activity.calendar.CalendarExporter;
import atws.activity.calendar.CalendarSection;
import atws.activity.closeallpositions.CloseAllPositionsHost;
import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails.ContractDetailsDialog;
import atws.activity.contractdetails.OrderWheelAd;
import atws.activity.contractdetails.PricePanel;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.activity.base.ContractResultDialog;
import atws.activity.mfunds.FundDescriptionPanel;
import atws.activity.orders.BaseWitchChildOrdersActivity;
import atws.activity.orders.ExitStrategyActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.PostTradeExperienceFragment;
import atws.activity.performance.PerformanceDetailsPanel;
import atws.activity.performance.PerformanceDetailsWebAppSubscription;
import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.activity.tipranks.TipRanksActivity;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.activity.webdrv.restapiwebapp.ShowMoreSectionView;
import atws.activity.webdrv.section.WebViewProvider;
import atws.app.AppInstance;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.base.ActivityStates;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.config.PageConfigurationDialog;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.activity.snapshot.SnapshotExtras;
import atws.shared.activity.snapshot.SnapshotHost;
import atws.shared.chart.ChartController;
import atws.shared.chart.ChartEventListener;
import atws.shared.chart.ChartLineSelector;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.chart.XScroll;
import atws.shared.history.recentvisited.RecentVisitedDatabase;
import atws.shared.history.recentvisited.RecentVisitedEntry;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;
import atws.shared.news.NewsTableHolder;
import atws.shared.news.NewsTableParts;
import atws.shared.persistent.PersistentAccess;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.AccountChooserAdapter;
import atws.shared.ui.component.FabAnimation;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.TableScroller;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.ContractFilters;
import atws.shared.util.ViewUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import data.orders.rows.OrderRow;
import search.result.SearchResultItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.ActivityModel;
import contract.ContractExchange;
import contract.ContractInfo;
import contract.ContractInfo2;

import webapp.WebAppComponentType;

/**
 * Acts as host for the sections, the chart, the order list and the order sheet through the
 * interfaces it implements; sections call back into it for orders, web views, scrolling and record
 * data.
 */
public class ContractDetailsActivity2 extends BaseWitchChildOrdersActivity<ContractSubscription> implements CalendarExportHost, CloseAllPositionsHost,
		StateChangeListener, ContractDetailsHost, WebViewProvider, ChartSubscription.ChartSizeHost, ConfigItemsHost, SnapshotHost, RecordUpdateListener {

	/**
	 * Fragment tag of the order bottom sheet. onCreateGuarded looks it up under this tag to
	 * re-initialise a sheet the fragment manager restored, and updateOrderBottomSheetIfNeeded uses
	 * it to find the sheet that is showing.
	 */
	private static final String ORDER_SHEET = "ORDER_SHEET";

	private static final DebugLogger LOG = new DebugLogger("ContractDetailsActivity2: ");
	/**
	 * Base columns requested for the record. createRecordListener builds its column spec from
	 * these, then adds the optional columns (common capabilities, option exercise, bond yields,
	 * PnL, news flags) that settings and permissions allow.
	 */
	private static final ColumnSpec FLAGS = new ColumnSpec(
		ColumnIds.SYMBOL, ColumnIds.LAST, ColumnIds.BID, ColumnIds.ASK, ColumnIds.BID_SIZE, ColumnIds.ASK_SIZE,
		ColumnIds.CHANGE, ColumnIds.CHANGE_PERCENT, ColumnIds.VOLUME, ColumnIds.HIGH, ColumnIds.LOW, ColumnIds.OPEN,
		ColumnIds.CLOSE, ColumnIds.LAST_SIZE, ColumnIds.EXCHANGE, ColumnIds.MARK_PRICE, ColumnIds.BID_EXCHANGE, ColumnIds.ASK_EXCHANGE,
		ColumnIds.CONTRACT_ID, ColumnIds.SEC_TYPE, ColumnIds.DESCRIPTION, ColumnIds.CURRENCY, ColumnIds.POSITION, ColumnIds.TRADING_PERMISSION,
		ColumnIds.INACTIVE_REASONS, ColumnIds.DERIVATIVE_SEC_TYPES, ColumnIds.RESEARCH_FLAGS, ColumnIds.MARKET_DATA_TYPE, ColumnIds.PRICE_TYPE,
		ColumnIds.COMPANY_NAME, ColumnIds.LEGS_DESCRIPTION, ColumnIds.WHEEL_STATUS);
	/**
	 * Base flags for partition data; createRecordListener may add one more daily PnL flag, chosen
	 * by the partition PnL mode setting.
	 */
	private static final String[] PARTITION_FLAGS = {"c", "cl", "cs", "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb"};


	private final Map<String, RegularPortfolioAdapter> m_sections = new LinkedHashMap<>(); // preserve the order
	/**
	 * Partition sections keyed by partition id, in allocation order. They are kept apart from
	 * m_sections so updatePartitionAllocations can rebuild them alone; getSection still falls back
	 * to this map when an id is not a regular section.
	 */
	private final Map<String, PartitionSection> m_partitionSections = new LinkedHashMap<>();

	/**
	 * True when the activity shown before this one was also ContractDetailsActivity2; sections
	 * read it through launchedFromContractDetails.
	 */
	private boolean m_launchedFromContractDetails;
	/**
	 * Security type taken from the record, not from the extras. secTypeUpdate replaces it when an
	 * update reports a different type, and most visibility and trading rules here read it.
	 */
	private ContractInfo m_secType;
	private ContractSubscription m_subscription;
	private ContractInfo2 m_contractInfo;
	private ActivityExtras m_data;
	/**
	 * The live record. Updates change it in place and updateFromRecordUi reads it back, so what
	 * the screen shows comes from this object rather than from the launch extras.
	 */
	private OrderRecord m_record;
	/**
	 * Listener feeding the record. It is owned by the subscription so it survives recreation, and
	 * it is cleared in onDestroy only when the screen is finally going away.
	 */
	private OrderModel m_recordListener;
	/**
	 * Whether scroll bit 2 was set when a section state change began, so onStateChangeFinished can
	 * set it again afterwards.
	 */
	private boolean m_programScrollDisabled;

	private PricePanel m_pricePanel;
	private TextView m_watermarkTxt;
	private ViewGroup m_contentView;
	private ViewGroup m_sectionsContainer;
	private ViewGroup m_partitionSectionsContainer;


	/**
	 * Blocks a second prev/next tap from starting two screens; it is only ever set here, because
	 * the screen finishes once the target contract is opened.
	 */
	private boolean m_nextPrevClicked;
	private TextView m_title;
	private ChartController m_chartAdapter;

	/**
	 * Set by GlobalLayoutListener after the first layout, when view sizes are known;
	 * onResumeGuarded resizes the chart only once this is true.
	 */
	private boolean m_globalLayoutListenerCalled;
	private TwsCollapsingLayout m_pricePanelView;
	/**
	 * The largerChart setting as it was at the last chart resize; onResumeGuarded compares it with
	 * the stored setting to catch a change made while the screen was away.
	 */
	private boolean m_lastLargerChartSetting;
	/**
	 * Last height of the price panel's upper part; the layout change listener resizes the chart
	 * only when this height changes.
	 */
	private int m_lastPricePanelHeight;

	private XScroll m_xScroll;
	private RelatedPositionsSection m_relatedPositionsSection;
	private ButtonsPanel m_buttonsPanel;
	private AccountChooserAdapter m_accountChooserAdapter;
	private FabAnimation m_fabAnimation;
	private FloatingActionButton m_floatingButton;
	private SnapshotExtras m_extraLogic;
	private OrderWheelAd m_orderWheelAd;
	/**
	 * Section order and enabled flags used by the last initSections run; onResumeGuarded compares
	 * the stored list against it to decide whether to rebuild.
	 */
	private Map<PersistentAccess, Boolean> m_lastOrderedSectionList;
	/**
	 * Partition id from the intent whose section should open expanded; updatePartitionAllocations
	 * expands it once and then clears it.
	 */
	private String m_initiallyExpandedPartitionId;
	private AskIbotSection m_askIbotSection;

	/**
	 * One runnable reused for every record update, so each update posts the same UI pass instead
	 * of allocating a new lambda.
	 */
	private Runnable m_mdUpdateRunnable = ContractDetailsActivity2.this::updateFromRecordUi;
	/**
	 * Last canTrade result recorded once trading permission was known; null until then.
	 * updateFromRecordUi re-lays the trade buttons only on the first known value or when the value
	 * flips.
	 */
	private Boolean m_prevCanTrade = null;

	public static AppInstance client() {
		return AppInstance.instance();
	}

	public static Control control() {
		return Control.getInstance();
	}

	/**
	 * The chart is embedded for a non-combo contract on a large screen, or on any screen while in
	 * portrait; otherwise the chart holder is hidden and the panel can offer the full-chart
	 * button.
	 */
	private boolean showIntegratedChart() {
		return !isComboLoaded() && (ViewUtils.isLargeScreen(this) || inPortraitNow());
	}

	private boolean isComboLoaded() {
		return m_secType.isCombo();
	}

	/**
	 * Free users cannot trade at all; otherwise the sec type decides from the record, so the
	 * result can change as record updates arrive.
	 */
	private boolean canTrade() {
		return !isFreeUser() && m_secType.canTrade(m_record);
	}

	private static boolean isFreeUser() {
		return client().isFreeUser();
	}

	public boolean canShowNews() {
		return control().getReadOnlyState().isAllowNews() && !m_secType.isNewsExcluded() && !m_secType.isCombo();
	}

	/**
	 * The buy/sell buttons and the wheel, option exercise, exit strategy and book trader buttons
	 * are gated on this.
	 */
	boolean showButtonsPanel() {
		return canTrade();
	}

	private int getDeviceWidth() {
		return ViewUtils.deviceWidth(this);
	}

	/**
	 * Research needs the permission and bit 1 of the record's research flags: flags 3 gives 3 & 1
	 * = 1, so research shows, while flags 2 gives 0 and it stays hidden.
	 */
	boolean supportResearch() {
		return control().getReadOnlyState().isAllowResearch() && (m_record.researchFlags() & 1) > 0;
	}

	/**
	 * Partitioned portfolio needs the permission, at least one allocation on the record and a
	 * stock contract; updatePartitionAllocations clears the partition sections when this turns
	 * false.
	 */
	public static boolean supportPartitionedPortfolio(OrderRecord record) {
		return Control.getInstance().getReadOnlyState().isAllowPartitionPortfolio() &&
			!record.partitionAllocations().isEmpty() &&
			ContractInfo.fromKey(record.getSecType()) == ContractInfo.STOCK;
	}

	private boolean calendarSectionAllowed() {
		return ContractFilters.isAllowedForAccount(m_secType);
	}

	/**
	 * Tells the subscription that a child screen is opening, or failed to open; createOrder calls
	 * it around starting order entry.
	 */
	@Override protected void childNavigation(boolean started) {
		getSubscription().onChildNavigation(started);
	}

	@Override protected View.OnClickListener getSearchClickListener() {
		return v -> inlineSearch();
	}

	/**
	 * Order matters here. The extras are read and the record's missing parts filled in first, then
	 * the views are built, then the record listener, the orders list and the sections. Those later
	 * steps use m_subscription, which the early getSubscription call sets up.
	 */
	@Override protected void onCreateGuarded(Bundle savedInstanceState) {

		// The open counter is bumped only on a fresh start, not when the screen is rebuilt from
		// saved state after a configuration change.
		if (savedInstanceState == null) { // First run only
			int oldValue = PersistentSettings.instance.contractDetailsOpenCount();
			PersistentSettings.instance.setContractDetailsOpenCount(oldValue + 1);
		}
		LOG.info("onCreateGuarded()");


		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		m_launchedFromContractDetails = AppLog.areEqual(AppHolder.instance().previousActivityClass(), ContractDetailsActivity2.class);

		m_data = ActivityExtras.fromIntent(intent);
		m_contractInfo = m_data.getContractInfo2();
		AppLog.log("Contract details open for: " + m_contractInfo.toString(), true);
		m_record = m_data.record();
		// A record with no contract exchange gets one built from the contract info's exchange,
		// symbol and sec type, because later code (option chain, future spread, underlying
		// section) reads the exchange from it.
		if (m_record.contractExchange() == null) {
			m_record.setContractExchange(new ContractExchange(null, m_contractInfo.exchange(), null, m_contractInfo.getSymbol(), m_contractInfo.getSecType(), null));
		}

		// The sec type is read from the record so it can follow updates; ContractInfo.NONE means
		// it is not known yet, and onSecTypeUpdated is then left to secTypeUpdate.
		m_secType = ContractInfo.fromKey(m_record.getSecType());

		// Chart periods passed by the launcher override the record's only when the string is not
		// empty.
		String avChartPeriodsString = extras.getString("atws.contractdetails.availableChartPeriods");
		if (AppLog.isNotEmpty(avChartPeriodsString)) {
			m_record.setAvailableChartPeriods(avChartPeriodsString);
		}

		m_initiallyExpandedPartitionId = extras.getString("atws.pportfolio.partition.id");

		// Called for its side effect: it sets m_subscription, reusing the located subscription
		// when it belongs to this record.
		getSubscription();


		m_contentView = inflate(R.layout.contract_details_2);
		setContentView(m_contentView);

		if (isAndroid7OrOlder()) {
			ViewGroup appBar = findViewById(R.id.appBarLayout);
			appBar.setStateListAnimator(null);
		}

		m_title = getTwsToolbar().getTitleView().findViewById(R.id.title);

		m_extraLogic = new SnapshotExtras(m_contentView, this);
		PersistentSettings2 settings = UserPersistentStorage.instance();
		// The wheel ad is created only when the user setting allows it and the layout has its row.
		// Its first callback opens the wheel order; the second drops the ad and hides its row.
		if (settings != null && settings.showWheelAd()) {
			View wheelAdContainer = m_contentView.findViewById(R.id.wheel_ad_row);
			if (wheelAdContainer != null) {
				m_orderWheelAd = new OrderWheelAd(wheelAdContainer, new Runnable() {
					@Override public void run() {
						openWheelOrder();
					}
				}, new Runnable() {
					@Override public void run() {
						m_orderWheelAd = null;
						m_extraLogic.hideWheelAd();
					}
				});
			}
		}

		getTwsToolbar().getNavigationView().setOnClickListener(v -> finish());

		updateCaptionIfNeeded(getDescription(m_contractInfo));

		Parcelable[] list = extras.getParcelableArray("atws.quotes.contracts");

		// A missing contract list passes -1, which hides both prev and next buttons, just as a
		// one-item list does.
		initContractsNavigation(list != null ? list.length : -1);

		fillInBody();

		m_sectionsContainer = this.findViewById(R.id.sections_container);

		ViewGroup chartHolder = m_contentView.findViewById(R.id.chart_holder);

		// Without an embedded chart m_chartAdapter stays null, and the chart steps in the
		// lifecycle methods and in updateFromRecordUi check for that.
		if (showIntegratedChart()) {
			m_chartAdapter = createChart(chartHolder, false);
		} else {
			chartHolder.setVisibility(View.GONE);
		}

		String watermarkText = control().watermarkText();
		m_watermarkTxt = findViewById(R.id.watermark_text);

		// The watermark is shown upper-cased, and its view is hidden when the control gives no
		// text.
		if (AppLog.isNotEmpty(watermarkText)) {
			watermarkText = watermarkText.toUpperCase();
			m_watermarkTxt.setText(watermarkText);
		} else {
			m_watermarkTxt.setVisibility(View.GONE);
		}

		m_pricePanelView = findViewById(R.id.pricePanel);

		m_pricePanel = new PricePanel(this, m_pricePanelView, m_data.getContractInfo2(), false);

		m_pricePanel.setSnapshotClickListener(v -> SnapshotDialog.showForRecord(ContractDetailsActivity2.this, m_record));

		m_pricePanel.setBondReportClickListener(v -> ViewUtils.openBondReport(ContractDetailsActivity2.this, m_record.bondReportLink()));

		View pricePanelUpperPart = m_pricePanelView.findViewById(R.id.source);
		// Layout passes are frequent. The chart is resized only when the upper price panel's
		// height changes, since defChartHeight subtracts that height in larger-chart mode.
		pricePanelUpperPart.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override public void onLayoutChange(View v,
												 int left,
												 int top,
												 int right,
												 int bottom,
												 int oldLeft,
												 int oldTop,
												 int oldRight,
												 int oldBottom) {
				int height = pricePanelUpperPart.getHeight();
				if (height != m_lastPricePanelHeight) {
					updateChartSize();
					m_lastPricePanelHeight = height;
				}
			}
		});

		if (!ContractInfo.isSnapshotUnsupported(m_secType)) {
			m_extraLogic.showSnapshotButton();
		}

		// Must come after getSubscription: it takes the record listener the subscription already
		// holds, or creates one and stores it there.
		initRecordListener();

		// the contract's working orders, listed under the chart; a shown order sheet follows its order
		initOrders();
		// The orders list is fed from the subscription's orders, and m_orderSheetUpdater keeps an
		// open sheet current; onDestroy removes that listener again.
		initOrdersList(m_subscription.orders());
		m_subscription.orders().addListener(m_orderSheetUpdater);

		// A one-shot listener: after the first layout it sizes the chart and runs the first
		// record-driven UI pass.
		m_contentView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener());

		if (control().getReadOnlyState().isOptionExerciseEnabled()) {
			showOptionExerciseButton(m_record.canExerciseOption());
		}

		// Sections are built before onSecTypeUpdated so each new section is told the known sec
		// type.
		initSections(m_contractInfo);
		if (!AppLog.areEqual(m_secType, ContractInfo.NONE)) {
			onSecTypeUpdated();
		}

		// After recreation the fragment manager restores the sheet under its tag; it is
		// re-initialised from the order the subscription kept as selected.
		ContractDetailsOrderBottomSheet bs = (ContractDetailsOrderBottomSheet)  getSupportFragmentManager().findFragmentByTag(ORDER_SHEET);
		if(bs != null) {
			initSheetFromOrder(m_subscription.selectedOrder(), bs);
		}
	}

	/**
	 * Rebuilds the sections only when the stored order or enabled flags differ from those last
	 * built, and resubscribes after the base resume only in that case. Expansion and record data
	 * are reapplied on every resume.
	 */
	@Override protected void onResumeGuarded() {
		LOG.info("onResumeGuarded()");

		// Resize only after the first layout has given real sizes, and only when the larger-chart
		// setting changed since the last resize.
		if (m_globalLayoutListenerCalled &&
			m_lastLargerChartSetting != PersistentSettings.instance.largerChart()) {

			updateChartSize();
		}

		boolean needToRefreshSectionsList = false;
		Map<PersistentAccess, Boolean> currentList = getOrderedSectionIdsListFromStorage();
		List<PersistentAccess> ids = new ArrayList<>(currentList.keySet());

		// With no recorded list the sections are rebuilt, but needToRefreshSectionsList stays
		// false, so no resubscribe follows.
		if (m_lastOrderedSectionList == null) {
			refreshSections();
		} else {
			List<PersistentAccess> oldSectionIds = new ArrayList<>(m_lastOrderedSectionList.keySet());
			// The lists differ when their sizes differ, or when at some position the id or its
			// enabled flag differs. For example, stored [NEWS on, RESEARCH on] against last
			// [RESEARCH on, NEWS on] differs at the first position and triggers a rebuild.
			needToRefreshSectionsList = oldSectionIds.size() != ids.size();
			if (!needToRefreshSectionsList) {
				for (int i = 0; i < ids.size(); i++) {
					PersistentAccess id = ids.get(i);
					PersistentAccess prevId = oldSectionIds.get(i);
					if (!AppLog.stringsEqual(id.id(), prevId.id()) || !AppLog.areEqual(currentList.get(id), m_lastOrderedSectionList.get(prevId))) {
						needToRefreshSectionsList = true;
						break;
					}
				}
			}

			if (needToRefreshSectionsList) {
				refreshSections();
			}
		}


		if (m_accountChooserAdapter != null) {
			m_accountChooserAdapter.resume();
		}

		// Expanded state is reapplied before the base resume; record data is pushed afterwards,
		// after any resubscribe.
		restoreSectionsExpandedStatus(m_sections);
		super.onResumeGuarded();
		if (needToRefreshSectionsList) {
			getSubscription().resubscribe();
		}
		restoreRecordData(m_sections);

		startListenScroll();
		applyConfigIconVisibility();

		// Chart selection and price-select mode are reset, then the chart state that onPause saved
		// into the subscription's bundle is restored.
		if (m_chartAdapter != null) {
			ChartTraderModel chartData = getSubscription().chartSubscription().getChartView();
			chartData.resetSelection();
			chartData.setPriceSelectMode(false);
			Bundle state = getSubscription().chartSubscription().getChartBundle();
			m_chartAdapter.restoreState(state);
		}
	}

	/**
	 * A full rebuild: removeAllSections unsubscribes and clears the partition sections too, and
	 * initSections binds the new set to the subscription again.
	 */
	private void refreshSections() {
		removeAllSections();
		initSections(m_contractInfo);
	}

	/**
	 * Expansion is saved before the base pause. The chart state goes into the subscription's
	 * bundle after it, and onResumeGuarded restores it from there.
	 */
	@Override protected void onPause() {
		saveSections();
		if (m_accountChooserAdapter != null) {
			m_accountChooserAdapter.pause();
		}

		super.onPause();

		if (m_chartAdapter != null) {
			Bundle chartData = getSubscription().chartSubscription().getChartBundle();
			m_chartAdapter.saveState(chartData);
		}
	}

	/**
	 * Only regular sections save instance state; partition sections keep their expansion through
	 * saveSections and the stored partition set instead.
	 */
	@Override protected void onSaveInstanceStateGuarded(Bundle outState) {
		for (RegularPortfolioAdapter s : m_sections.values()) {
			s.saveState(outState);
		}
	}

	@Override protected void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
		super.onRestoreInstanceStateGuarded(savedInstanceState);
		for (RegularPortfolioAdapter s : m_sections.values()) {
			s.restoreState(savedInstanceState);
		}
	}

	/**
	 * The orders listener is removed even when the screen is only being rebuilt, because the
	 * rebuilt screen adds its own in onCreateGuarded. Sections and partition sections are
	 * destroyed after the base teardown.
	 */
	@Override protected void onDestroy() {
		deepDestroy(m_contentView);
		if (m_subscription != null) {
			m_subscription.orders().removeListener(m_orderSheetUpdater);
		}
		if (!isChangingConfigurations() && m_subscription != null) {
			// Only a rebuilt screen takes the record's listener over; a screen that is gone stops
			// getting the record's updates (the record outlives it).
			m_subscription.clearRecordListener();
			m_recordListener = null;
		}
		super.onDestroy();
		for (RegularPortfolioAdapter s : m_sections.values()) {
			s.destroy();
		}
		m_sections.clear();

		for (PartitionSection s : m_partitionSections.values()) {
			s.destroy();
		}
		m_partitionSections.clear();
	}

	/**
	 * Dialogs are built by id. 84 gives a contract details dialog, and 40 the chart settings, but
	 * only with a chart. 86 gives a study period dialog. 65/66 and 147/148 are left to the news
	 * and web research sections. 127, opened by addTickerToWatchlist, gives a result dialog.
	 * Anything unhandled, including a null from those branches, falls to the base class.
	 */
	@Override protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == 84) {
			return new ContractDetailsDialog(this, args);
		}
		if (id == 40) {
			if (m_chartAdapter != null) {
				boolean showLightIcon = supportsTheming() && ViewUtils.isDarkTheme();
				ChartSettingsDialog dlg = new ChartSettingsDialog(this, m_chartAdapter, m_record, m_subscription, showLightIcon);
				dlg.setOwnerActivity(this);
				return dlg;
			}
		} else if (id == 86) {
			Dialog dlg = StudyPeriodHelper.createSubscriptionDialog(args, this);
			if (dlg != null) {
				return dlg;
			}
		} else if (id == 66 || id == 65) {
			ExpandableSection s = sectionWrapper(PersistentAccess.NEWS);
			if (s != null) {
				return s.createDialog(id);
			}
		} else if (id == 147 || id == 148) {
			ExpandableSection s = sectionWrapper(PersistentAccess.WEB_RESEARCH);
			if (s != null) {
				return s.createDialog(id);
			}
		}
		if (id == 127) {
			return new ContractResultDialog(this) {
				@Override protected void onDialogError(String title, String message, int id) {
					showMessage(title);
				}

				@Override protected void onDialogMessage(String text) {
					showMessage(text);
				}

				private void showMessage(String message) {
					// Messages go to a short snackbar on this screen while its view is attached;
					// otherwise to a long toast on the current activity, and they are dropped when
					// there is none.
					ViewGroup rootV = m_contentView.isAttachedToWindow() ? m_contentView : null;
					if (rootV != null) {
						Snackbar.make(rootV, message, Snackbar.LENGTH_SHORT).show();
					} else {
						Activity currentActivity = AppHolder.instance().getCurrentActivity();
						if (currentActivity != null) {
							Toast.makeText(currentActivity, message, Toast.LENGTH_LONG).show();
						}
					}
				}
			};
		}
		return super.onCreateDialog(id, args);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// With no config items the options menu is not created.
		if (AppLog.isEmpty(configItemsList())) {
			return false;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		if (dialog instanceof ChartSettingsDialog) {
			ChartSettingsDialog chartSettingsDlg = (ChartSettingsDialog) dialog;
			chartSettingsDlg.prepare();

			// Before chart settings show, the price panel is expanded and the scroll view moved so
			// the chart's top lines up with its top. Target y = chart y in window + current
			// scrollY − scroll view y in window; for example 900 + 300 − 200 = 1000.
			int chartLocation[] = new int[2];
			m_pricePanel.setCollapsingState(false, false);
			m_chartAdapter.getView().getLocationInWindow(chartLocation);

			int xScrollLocation[] = new int[2];
			m_xScroll.getLocationInWindow(xScrollLocation);

			// If bit 2 is set it is cleared for this one scroll and set again right after, so the
			// flag ends as it was.
			boolean isScrollBitWasSet = m_xScroll.isScrollBitSet(2L);
			if (isScrollBitWasSet) {
				m_xScroll.allowScroll(2L);
			}
			m_xScroll.scrollTo(0, chartLocation[1] + m_xScroll.getScrollY() - xScrollLocation[1]);
			if (isScrollBitWasSet) {
				m_xScroll.stopScroll(2L);
			}

		} else if (id == 66) {
			ExpandableSection s = sectionWrapper(PersistentAccess.NEWS);
			if (s != null) {
				s.storeDialog(id, dialog);
			}
		} else if (id == 147) {
			ExpandableSection s = sectionWrapper(PersistentAccess.WEB_RESEARCH);
			if (s != null) {
				s.storeDialog(id, dialog);
			}
		}

		// In the page configuration dialog, Buy and Sell are enabled only when the user can trade;
		// Close position also needs the record to allow closing.
		if (id == 82 && dialog instanceof PageConfigurationDialog) {
			boolean availableActions = canTrade();
			PageConfigurationDialog pageConfigurationDialog = (PageConfigurationDialog) dialog;
			List<Pair<String, Boolean>> optionalConfigItemsStates = new ArrayList<Pair<String, Boolean>>();
			optionalConfigItemsStates.add(Pair.create(ResourceStrings.getString(R.string.BUY), availableActions));
			optionalConfigItemsStates.add(Pair.create(ResourceStrings.getString(R.string.SELL), availableActions));
			optionalConfigItemsStates.add(Pair.create(ResourceStrings.getString(R.string.CLOSE_POSITION), availableActions && m_record.canClosePosition()));
			pageConfigurationDialog.updateItemsState(optionalConfigItemsStates);
		}

		// The result dialog gets a one-item list holding this contract's search item.
		if (id == 127) {
			List<SearchResultItem> watchList = new ArrayList<SearchResultItem>();
			watchList.add(m_data.getSearchItem());
			((ContractResultDialog) dialog).setItems(watchList);
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Looks a section up by its PersistentAccess id and casts it to the caller's type. It returns
	 * null for a null id or an absent section; a section of another type throws ClassCastException
	 * at the assignment in the caller.
	 */
	@SuppressWarnings("unchecked")
	private <T> T sectionWrapper(PersistentAccess id) {
		if (id == null) {
			return null;
		}
		return (T) m_sections.get(id.id());
	}

	private void inlineSearch() {
		Intent intent = new Intent(this, QueryContractActivity.class);
		// the types the search keeps: every one but combos
		intent.putExtra("atws.form.selectcontract.secTypeFilter", ContractInfo.allSecTypes().stream().filter(t -> t != ContractInfo.COMBO).map(ContractInfo::toString).toArray(String[]::new));
		// The company search types are passed as one string joined by joinSecTypes, next to the
		// array filter above.
		intent.putExtra("atws.form.selectcontract.companySearchSecTypes", ContractInfo.joinSecTypes(ContractInfo.companySearchSecTypes()));
		intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
		startActivity(intent);
	}

	/**
	 * Used for partition sections right after they are added: expansion first, then record data.
	 */
	public void restoreSections(Map<String, ? extends RegularPortfolioAdapter> sections) {
		restoreSectionsExpandedStatus(sections);
		restoreRecordData(sections);
	}

	/**
	 * Expansion is only turned on here, never off. A section whose id is in either stored set,
	 * regular or partition, is expanded, and every other section keeps its current state.
	 */
	private void restoreSectionsExpandedStatus(Map<String, ? extends RegularPortfolioAdapter> sections) {
		PersistentSettings2 settings = UserPersistentStorage.instance();
		if (settings != null) {
			Set<String> badIds = new HashSet<String>();
			badIds.addAll(settings.expandedSections());
			badIds.addAll(settings.expandedPartitionSections());

			List<RegularPortfolioAdapter> sectionList = new ArrayList<RegularPortfolioAdapter>(sections.values());
			for (RegularPortfolioAdapter section : sectionList) {
				String sectionId = section.id();
				for (String sectionIdCode : badIds) {
					if (AppLog.areEqual(sectionIdCode, sectionId)) {
						section.setExpanded(true);
						break;
					}
				}
			}
		}
	}

	private void restoreRecordData(Map<String, ? extends RegularPortfolioAdapter> sections) {
		for (RegularPortfolioAdapter section : sections.values()) {
			section.updateFromRecord(m_record);
		}
	}

	/**
	 * Regular ids are added or removed in place. An expanded partition id is removed and re-added,
	 * which moves it to the end of the insertion-ordered LinkedHashSet: {A, B} with A expanded
	 * again becomes {B, A}. Both sets are written back and saved in one call, and nothing is saved
	 * when storage is unavailable.
	 */
	private void saveSections() {
		PersistentSettings2 settings = UserPersistentStorage.instance();
		if (settings != null) {
			LinkedHashSet<String> expandedSections = settings.expandedSections();
			LinkedHashSet<String> collapsedSections = settings.expandedPartitionSections();

			for (RegularPortfolioAdapter section : m_sections.values()) {
				boolean isExpanded = section.isExpanded();
				String id = section.id();

				if (isExpanded) {
					expandedSections.add(id);
				} else {
					expandedSections.remove(id);
				}
			}

			for (RegularPortfolioAdapter section : m_partitionSections.values()) {
				boolean isExpanded = section.isExpanded();
				String id = section.id();

				if (isExpanded) {
					collapsedSections.remove(id);
					collapsedSections.add(id);
				} else {
					collapsedSections.remove(id);
				}
			}

			settings.setExpandedPartitionSections(collapsedSections);
			settings.setExpandedSections(expandedSections);

			settings.save();
		}
	}

	/**
	 * Sets up the scroll view, the account chooser and the buttons panel with its floating button;
	 * m_xScroll must be set here before initSections and startListenScroll use it.
	 */
	private void fillInBody() {
		m_xScroll = findViewById(R.id.ct_scroll);

		FrameLayout accountChooserPanel = findViewById(R.id.acc_chooser_panel);
		m_accountChooserAdapter = AccountChooserAdapter.create(this,
			R.layout.account_chooser_cd, false, true, Integer.valueOf(ViewUtils.resolveColor(this, R.attr.primary_text)));
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		accountChooserPanel.addView(m_accountChooserAdapter.view(), lp);

		View bottomPlaceholder = findViewById(R.id.bottomPlaceholder);
		m_buttonsPanel = new ButtonsPanel(R.id.buttons_panel);

		m_floatingButton = findViewById(R.id.cd_fab);
		ViewUtils.setTestId(m_floatingButton, null, "FLOATING_BTN");

		// The FAB animation gets the panel layout, the button height and the device width;
		// startListenScroll feeds it vertical scroll positions.
		m_fabAnimation = new FabAnimation(m_floatingButton, m_buttonsPanel.getLayout(),
			(int) ResourceStrings.getDimension(R.dimen.ct_new_button_height), getDeviceWidth(), bottomPlaceholder);
		m_fabAnimation.init();
	}

	/**
	 * Builds sections in the stored order and records that order. Each section is put in
	 * m_sections by id, and the whole set is handed to the subscription at the end.
	 */
	private void initSections(ContractInfo2 contractInfo2) {
		// Bit 2 is cleared while sections are built and the view is scrolled back to the top, then
		// set again only if it was set before.
		boolean isScrollBitWasSet = m_xScroll.isScrollBitSet(2L);
		m_xScroll.allowScroll(2L);

		Map<PersistentAccess, Boolean> idsSet = getOrderedSectionIdsListFromStorage();

		List<PersistentAccess> sectionsIds = new ArrayList<PersistentAccess>(idsSet.keySet());

		// Ids whose enabled flag is false are skipped. Each known id adds its section only when
		// the contract type and permissions fit.
		for (PersistentAccess id : sectionsIds) {
			if (!idsSet.get(id)) {
				continue;
			}

			OrderRecord record = record();

			if (AppLog.areEqual(id, PersistentAccess.LEGS)) {
				if (contractInfo2.isCombo()) {
					addSection(new LegsSection(m_sectionsContainer, this, contractInfo2));
				}
			} else if (AppLog.areEqual(id, PersistentAccess.PERFORMANCE)) {
				// A failing web section is logged and skipped so the rest still build. The panel
				// is added even when the web app is not allowed, and updateFromRecordUi activates
				// it once it is.
				try {
					PerformanceDetailsPanel panel = new PerformanceDetailsPanel(m_sectionsContainer, this, contractInfo2);
					addSection(panel);
					if (PerformanceDetailsWebAppSubscription.isAllowed(m_record.getConidExchange())) {
						panel.activate();
						m_subscription.subscribePerformanceDetails();
					}
				} catch (Exception e) {
					AppLog.error("Failed to initialize " + id.title(), e);
				}
			} else if (AppLog.areEqual(id, PersistentAccess.MARKET_DATA)) {
				// Market data is shown for any contract that is not a combo, not a bond, not a
				// mutual fund and not marked as excluding market data.
				if (!contractInfo2.isCombo() && !contractInfo2.excludesMarketData() && !contractInfo2.isBond() && !contractInfo2.isMutualFund()) {
					addSection(new MarketDataSection(m_sectionsContainer, this, contractInfo2));
				}
			} else if (AppLog.areEqual(id, PersistentAccess.PARTITIONS)) {
				// Partition sections live in their own container, inserted at this point in the
				// list and followed by the partitions summary section; updatePartitionAllocations
				// later refills or clears that container.
				if (m_secType != ContractInfo.COMBO) {
					m_partitionSectionsContainer = inflate(R.layout.sections_container);
					m_sectionsContainer.addView(m_partitionSectionsContainer);
					addPartitionSections(m_partitionSectionsContainer);
					addSection(new PartitionsSection(m_sectionsContainer, this, contractInfo2, true));
				}
			} else if (AppLog.areEqual(id, PersistentAccess.RELATED_POSITIONS)) {
				if (m_secType.hasRelatedPositions()) {
					m_relatedPositionsSection = new RelatedPositionsSection(m_sectionsContainer, this, contractInfo2);
					addSection(m_relatedPositionsSection);
				}
			} else if (AppLog.areEqual(id, PersistentAccess.UNDERLYING)) {
				if (showUnderlyingSection()) {
					ContractExchange cex = record.contractExchange();
					// The underlying section gets the record's exchange, or an empty string when
					// there is no contract exchange.
					addSection(new UnderlyingSection(m_sectionsContainer, this, contractInfo2, cex != null ? cex.exchange() : ""));
				}
			} else if (AppLog.areEqual(id, PersistentAccess.ASK_IBOT)) {
				if (Control.getInstance().getReadOnlyState().isAllowIbBot()) {
					m_askIbotSection = new AskIbotSection(this, m_sectionsContainer, contractInfo2);
					addSection(m_askIbotSection);
				}
			} else if (AppLog.areEqual(id, PersistentAccess.BONDS)) {
				// Bonds add three sections from this one id: details, coupon and pricing.
				if (contractInfo2.isBond() && control().getReadOnlyState().isAllowBondTrading()) {
					addBondSections(contractInfo2);
				}
			} else if (AppLog.areEqual(id, PersistentAccess.CALENDAR)) {
				try {
					CalendarSection calendar = new CalendarSection(m_sectionsContainer, this, contractInfo2);
					addSection(calendar);
					if (calendarSectionAllowed()) {
						calendar.activate();
						m_subscription.subscribeCalendar();
					}
				} catch (Exception e) {
					AppLog.error("Failed to initialize " + id.title(), e);
				}
			} else if (AppLog.areEqual(id, PersistentAccess.MUTUAL_FUNDS)) {  //mfunds
				// The fund panel needs a mutual fund and the bond trading permission; it is
				// activated and subscribed right away.
				if (contractInfo2.isMutualFund() && control().getReadOnlyState().isAllowBondTrading()) {
					try {
						FundDescriptionPanel mfunds = new FundDescriptionPanel(m_sectionsContainer, this, contractInfo2);
						addSection(mfunds);
						mfunds.activate();
						m_subscription.subscribeMutualFunds();
					} catch (Exception e) {
						AppLog.error("Failed to initialize " + id.title(), e);
					}
				}
			} else if (AppLog.areEqual(id, PersistentAccess.NEWS)) {
				// News and research sections are always added and then shown or hidden, so
				// refreshSectionsVisibility can toggle research later as the record's flags
				// arrive.
				RegularPortfolioAdapter newsSection = new NewsSection(m_sectionsContainer, this, contractInfo2);
				addSection(newsSection);
				newsSection.setVisible(canShowNews());
			} else if (AppLog.areEqual(id, PersistentAccess.RESEARCH)) {
				ResearchSection researchSection = new ResearchSection(m_sectionsContainer, this, contractInfo2);
				addSection(researchSection);
				researchSection.setVisible(supportResearch());
			} else if (AppLog.areEqual(id, PersistentAccess.WEB_RESEARCH)) {
				if (client().webResearchAllowed()) {
					// Web research is added only when allowed, and shares research's visibility
					// rule.
					WebResearchSection askIbotSection = new WebResearchSection(m_sectionsContainer, this, contractInfo2);
					addSection(askIbotSection);
					askIbotSection.setVisible(supportResearch());
				}
			} else if (AppLog.areEqual(id, PersistentAccess.OVERVIEW)) {
				addSection(new OverviewSection(m_sectionsContainer, this, contractInfo2));
			} else if (AppLog.areEqual(id, PersistentAccess.ANALYST_RATINGS)) {
				AnalystRatingsSection analystRatingsSection = new AnalystRatingsSection(m_sectionsContainer, this, contractInfo2);
				addSection(analystRatingsSection);
				// Ratings are refreshed at creation and again on every record pass in
				// refreshSectionsVisibility.
				analystRatingsSection.refresh();
			} else {
				// Any other id may name a web-app section. It is added here and activated by
				// showReuters2SectionsIfNeeded once the record lists it; an unknown id is logged
				// and skipped.
				PersistentAccess pa = PersistentAccess.webAppSection(id.id());
				if (pa != null) {
					addSection(new ShowMoreSectionView(pa, m_sectionsContainer, this, contractInfo2, R.layout.fund_description));
				} else {
					AppLog.warning(String.format(
						"ContractDetailsActivity2.initSectionsUnknown Section ID= %s is unknown or feature is OFF", id));
				}
			}
		}

		// Kept for onResumeGuarded's comparison with the stored list.
		m_lastOrderedSectionList = idsSet;

		m_xScroll.scrollTo(0, 0);
		if (isScrollBitWasSet) {
			m_xScroll.stopScroll(2L);
		}
		getSubscription().bindSections(this);
	}

	private boolean showUnderlyingSection() {
		// CFDs and futures never get the underlying section, even when their type reports an
		// underlying.
		return m_secType != ContractInfo.CFD && m_secType != ContractInfo.FUTURE && m_secType.hasUnderlying();
	}

	private void addSection(RegularPortfolioAdapter sec) {
		// Keyed by section id, so a later section with the same id replaces the earlier one in the
		// map.
		m_sections.put(sec.id(), sec);
	}

	/**
	 * Unsubscribes before destroying the sections. It nulls the partition container so
	 * updatePartitionAllocations does nothing until initSections builds a new one, and removes all
	 * section views.
	 */
	private void removeAllSections() {
		getSubscription().unsubscribeSections();
		for (RegularPortfolioAdapter s : m_sections.values()) {
			s.destroy();
		}
		m_sections.clear();
		for (PartitionSection s : m_partitionSections.values()) {
			s.destroy();
		}
		m_partitionSections.clear();
		m_partitionSectionsContainer = null;
		m_sectionsContainer.removeAllViews();
	}

	/**
	 * Regular sections are checked first; only when the id is not among them is it looked up among
	 * partition sections.
	 */
	public RegularPortfolioAdapter getSection(String secId) {
		RegularPortfolioAdapter detailSection = m_sections.get(secId);
		return detailSection == null ? m_partitionSections.get(secId) : detailSection;
	}

	/**
	 * The stored order is used unless storage is unavailable or the stored map is empty; then the
	 * default order applies.
	 */
	private Map<PersistentAccess, Boolean> getOrderedSectionIdsListFromStorage() {
		PersistentSettings2 settings = UserPersistentStorage.instance();
		if (settings != null) {
			Map<PersistentAccess, Boolean> rslt = settings.orderedSectionIds();
			if (!AppLog.isEmpty(rslt)) {
				return rslt;
			}
		}

		return PersistentAccess.defaultOrder();
	}

	/**
	 * Partition sections are built only with the partitioned portfolio permission, from the
	 * record's current allocations.
	 */
	private void addPartitionSections(ViewGroup container) {
		if (Control.getInstance().getReadOnlyState().isAllowPartitionPortfolio()) {
			addPartitionSections(container, m_record.partitionAllocations().allocations());
		}
	}

	/**
	 * Nothing is built when there are no allocations. Otherwise one section is created per
	 * allocation in list order, then stored expansion and record data are applied to all partition
	 * sections.
	 */
	private void addPartitionSections(ViewGroup parent, List<PartitionAllocation> allocations) {
		if (!PartitionAllocations.hasAllocations(allocations)) {
			return;
		}

		for (int i = 0; i < allocations.size(); i++) {
			PartitionAllocation allocation = allocations.get(i);
			PartitionSection partitionSection = PartitionSection.create(allocation.id(), parent, this, m_contractInfo);
			addPartitionSection(partitionSection);
		}

		restoreSections(m_partitionSections);
	}

	private void addPartitionSection(PartitionSection partitionSection) {
		m_partitionSections.put(partitionSection.id(), partitionSection);
	}

	private void addBondSections(ContractInfo2 contractInfo2) {
		addSection(new BondDetailsSection(m_sectionsContainer, this, contractInfo2));
		addSection(new BondCouponSection(m_sectionsContainer, this, contractInfo2));
		addSection(new BondPricingSection(m_sectionsContainer, this, contractInfo2));
	}

	private void initRecordListener() {
		// A listener already set on this instance is kept, so calling this twice neither replaces
		// it nor re-registers it.
		if (m_recordListener != null) {
			return;
		}

		// A listener already held by the subscription is reused, so the same one serves a
		// recreated activity: its updates now go to this one.
		m_recordListener = m_subscription.recordListener();
		if (m_recordListener == null) {
			m_recordListener = createRecordListener();
			m_subscription.setRecordListener(m_recordListener);
		} else {
			m_recordListener.setListener(this);
		}
	}

	/**
	 * Builds the record's column spec from FLAGS plus optional columns, and its partition flags
	 * from PARTITION_FLAGS plus an optional daily PnL flag; the model reports back to this
	 * activity.
	 */
	private OrderModel createRecordListener() {
		ColumnSpec tableFlags = new ColumnSpec(FLAGS);

		PartitionFlags partitionFlags = new PartitionFlags(PARTITION_FLAGS);

		PersistentSettings2 obj = UserPersistentStorage.instance();
		if (obj != null && obj.commonCapabilitiesEnabled()) {
			tableFlags.add(QsSessionManager.commonCapabilities);
		}

		if (Control.getInstance().getReadOnlyState().isOptionExerciseEnabled()) {
			tableFlags.add(ColumnIds.OPTION_EXERCISE);
		}

		if (client().showPartitionDailyPnl()) {
			// The daily PnL flag follows the setting: partitionPnlMode true adds "dpl", false adds
			// "dplt".
			partitionFlags.add(PersistentSettings.instance.partitionPnlMode() ? "dpl" : "dplt");
		}

		// Bond yields and the bond report link are requested only for bonds, and only with bond
		// trading allowed.
		if (isBondDataAllowed(m_record.getSecType())) {
			tableFlags.add(ColumnIds.LAST_YIELD).add(ColumnIds.BID_YIELD);
			tableFlags.add(ColumnIds.ASK_YIELD).add(ColumnIds.BOND_REPORT);
		}

		if (Control.getInstance().getReadOnlyState().isAllowContractPnl()) {
			tableFlags.add(ColumnIds.DAILY_PNL);
		}

		if (Control.getInstance().getReadOnlyState().isAllowContractPnl()) {
			tableFlags.add(ColumnIds.UNREALIZED_PNL);
		}

		if (Control.getInstance().getReadOnlyState().isAllowContractPnl()) {
			tableFlags.add(ColumnIds.REALIZED_PNL);
		}

		if (Control.getInstance().getReadOnlyState().isShowWebNewsEnabled()) {
			tableFlags.add(ColumnIds.NEWS_FLAGS);
		}

		return new OrderModel(this, tableFlags, partitionFlags);
	}

	/**
	 * Scrolling moves the FAB animation only when the vertical position changed and the panel
	 * shows at least one button.
	 */
	protected void startListenScroll() {
		if (m_xScroll != null) {
			m_xScroll.setOnScrollChangeListener(
				new NestedScrollView.OnScrollChangeListener() {
					@Override public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
						if (oldScrollY == scrollY || m_buttonsPanel.isAllHidden()) {
							return;
						}
						m_fabAnimation.onScroll(false, scrollY);
					}
				}
			);
		}
	}

	/**
	 * Caption built from the contract info alone, used before record data arrives.
	 */
	static CharSequence getDescription(ContractInfo2 ci) {
		return ViewUtils.formatDescription(
			ci.getSecType(), ci.comboInfo(),
			ci.exchange(), ci.displaySymbol(),
			ci.shortDescription(), ci.longDescription());
	}

	/**
	 * The title changes only for a non-empty description that differs from the current text; the
	 * Ask IBot section, when present, is given the description each time.
	 */
	private void updateCaptionIfNeeded(CharSequence description) {
		if (m_title != null && AppLog.isNotEmpty(description) && !AppLog.areEqual(m_title.getText(), description)) {
			m_title.setText(ViewUtils.formatTitle(description.toString()));
		}

		if (m_askIbotSection != null) {
			m_askIbotSection.setDescription(description);
		}
	}

	/**
	 * Prev and next work only for a list of two or more contracts; each passes a step of −1 or +1.
	 */
	private void initContractsNavigation(int listCount) {
		final View prev = findViewById(R.id.prev_contract_Button);
		ViewUtils.setContentDescription(prev, R.string.PREV_BUTTON, "PREVIOUS_BTN");
		final View next = findViewById(R.id.next_contract_Button);
		ViewUtils.setContentDescription(next, R.string.NEXT_BUTTON, "NEXT_BTN");

		if (listCount <= 1) {
			next.setVisibility(View.GONE);
			prev.setVisibility(View.GONE);
		} else {
			prev.setOnClickListener(v -> onNextPrevContract(-1));
			next.setOnClickListener(v -> onNextPrevContract(1));
		}
	}

	/**
	 * Finds this contract in the list and opens the neighbour, wrapping at both ends; the new
	 * screen gets the same list, and this one finishes.
	 */
	private void onNextPrevContract(int nextPrevDelta) {
		LOG.info("onNextPrevContract(delta=" + nextPrevDelta + ")");

		if (m_nextPrevClicked) {
			return;
		}
		m_nextPrevClicked = true;

		Intent i = getIntent();
		Bundle extras = i.getExtras();
		Parcelable[] list = extras.getParcelableArray("atws.quotes.contracts");
		final int cnt = list.length;

		for (int j = 0; j < cnt; j++) {
			Parcelable item = list[j];

			// Contracts are matched by their search item; when this contract is not in the list,
			// nothing opens.
			if (!((ActivityExtras) item).getSearchItem().equals(m_data.getSearchItem())) {
				continue;
			}

			// Adding cnt keeps the index non-negative before the modulo. With cnt = 5: j = 0 and
			// delta −1 gives (0 − 1 + 5) % 5 = 4, the last item; j = 4 and delta +1 gives 10 % 5 =
			// 0.
			int nextJ = (j + nextPrevDelta + cnt) % cnt;
			Intent intent = new Intent(this, AppHolder.instance().contractDetailsActivity());
			intent.putExtra("atws.contractdetails.data", list[nextJ]);
			intent.putExtra("atws.quotes.contracts", list);
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * The position string is read as a number; a value that parses to zero counts as no position.
	 */
	private boolean hasPosition() {
		return ViewUtils.parseDouble(m_record.position()).doubleValue() != 0;
	}

	public double getPosition() {
		return ViewUtils.parseDouble(m_record.position());
	}

	/**
	 * Every child screen gets the contract extras plus the counter of this screen's subscription
	 * key.
	 */
	private void addContractDetailsExtras(Intent intent) {
		intent.putExtra("atws.contractdetails.data", m_data);
		intent.putExtra("atws.contractdetails.index", createSubscriptionKey().counter());
	}

	/**
	 * Opens book trader, wheel order or option exercise with the contract's identity. A paid
	 * account that must re-authenticate stops here, and any wheel ad is dismissed first.
	 */
	private void openAlternativeOrderScreen(Class<?> activityClass, String misc) {
		if (control().isPaidAccount() && startFullAuthIfNeeded()) {
			return;
		}

		dismissOrderWheelAd();

		Intent intent = new Intent(this, activityClass);
		intent.putExtra("atws.contractdetails.data", m_data);

		// Conid and sec type fall back to the launch extras while the record has not filled them
		// yet.
		String conid = m_record.getConid() != null ? m_record.getConid() : m_data.getConid();
		String secType = m_record.getSecType() != null ? m_record.getSecType() : m_data.getContractInfo2().getSecType();
		ContractInfo ci = ContractInfo.fromKey(secType);
		intent.putExtra("atws.activity.conidExchange", conid);
		intent.putExtra("atws.activity.secType", ci.getKey());

		String symbol;
		String exchange;
		String searchBase;
		String conidEx;
		// With a contract exchange, the symbol parts come from the record. Without one, they all
		// come from the search item, and a search exchange equal to the sec type key is replaced
		// by the contract's exchange. The secType variable is reused here for the description
		// handed to formatSymbol.
		ContractExchange cex = m_record.contractExchange();
		if (cex != null) {
			searchBase = cex.exchange();
		} else {
			searchBase = null;
		}

		exchange = m_record.getExchange();
		symbol = m_record.getSymbol();
		conidEx = m_record.getContractDescription();
		secType = m_record.longDescription();

		if (searchBase == null) {
			SearchResultItem searchResultItemTmp = m_data.getSearchItem();
			searchBase = searchResultItemTmp.getExchange();
			if (AppLog.areEqual(searchBase, ci.getKey())) {
				searchBase = m_data.getContractInfo2().exchange();
			}
			symbol = searchResultItemTmp.getSymbol();
			conidEx = searchResultItemTmp.getDescription();
			secType = searchResultItemTmp.getCompanyName();
			exchange = searchResultItemTmp.getExchange();
		}

		symbol = ViewUtils.formatSymbol(conid, ci, searchBase, symbol, conidEx, secType);
		intent.putExtra("atws.activity.symbol", symbol);

		intent.putExtra("atws.activity.exchange", exchange);
		intent.putExtra("atws.activity.bbo_exchange", m_record.getBboExchange());

		intent.putExtra("atws.activity.underlying.secType", ci.getKey());

		// The misc extra is added only when given; openWheelOrder passes either an empty string or
		// "force_landscape".
		if (misc != null) {
			intent.putExtra("atws.contractdetails.misc", misc);
		}

		startActivity(intent);
	}

	@Override public ChartEventListener getChartPaintCallback() {
		return m_chartAdapter;
	}

	/**
	 * The chart's line touches open order entry at the touched price, a settings change reopens
	 * the chart full screen in price-select mode, and a plain click opens it full screen.
	 */
	private ChartController createChart(ViewGroup chartHolder, boolean isFullscreen) {
		ChartSubscription chartSubscription = getSubscription().chartSubscription();
		ChartController chartController = new ChartController(this, chartHolder, isFullscreen, chartSubscription, ChartView.ChartMode.chartTrader, m_record) {
			@Override public void onChartTouch(final ChartTraderLine line, MotionEvent event) {
				ChartView chartView = getChartView();
				ChartLineSelector.handleChartLineSelect(new ChartLineSelector.ChartLineActions() {
					@Override public Context getContext() {
						return ContractDetailsActivity2.this;
					}

					@Override public void submitOrder(Double price, Order order, Long lineOrderId, OrderSide side) {
						openOrderEditActivity(price, order, lineOrderId);
					}
				}, line, event, chartView);
			}

			@Override public void onSettingsChanged() {
				showFullScreenChart(true);
			}
		};

		chartHolder.addView(chartController.getView());
		chartController.setClickListener(v -> showFullScreenChart());

		return chartController;
	}

	/**
	 * The line's order id is only logged; the edit screen gets the order and price.
	 */
	private void openOrderEditActivity(Double price, Order order, Long lineOrderId) {
		if (ChartTraderModel.isDebugEnabled()) {
			AppLog.debug(" openOrderEditActivity: lineOrderId=" + lineOrderId + "; price=" + price);
		}
		openOrderEditActivity(order, price);
	}

	public void showFullScreenChart() {
		showFullScreenChart(false);
	}

	/**
	 * Ignored while the screen is paused. The full-screen chart is marked transparent when the
	 * contract's chart is not opaque, and a failure to build the intent is logged.
	 */
	public void showFullScreenChart(boolean priceSelectForChart) {
		ActivityStates st = states();
		LOG.info("showFullScreenChart() priceSelectMode=" + priceSelectForChart + "; states: " + st);
		if (st.isPaused()) {
			LOG.warn("ignored showFullScreenChart: ContractDetailsActivity is paused");
			return;
		}
		try {
			Intent intent = FullScreenChartActivity.createIntent(this, priceSelectForChart);
			addContractDetailsExtras(intent);
			if (!MarketDataUtils.isChartOpaque(record().getConidExchange())) {
				intent.putExtra("atws.activity.transparent", true);
			}
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			LOG.error("showFullScreenChart error: " + e, e);
		}
	}

	/**
	 * Sizes the chart to the content width and records the larger-chart setting used, so
	 * onResumeGuarded can tell whether it changed.
	 */
	@Override public void updateChartSize() {
		if (m_chartAdapter != null) {
			final int width = m_contentView.getWidth();
			int defChartHeight = defChartHeight(width);
			LOG.info("updateChartSize() width=" + width + "; defChartHeight=" + defChartHeight + "; chartAdapter=" + m_chartAdapter);
			m_lastLargerChartSetting = PersistentSettings.instance.largerChart();
			m_chartAdapter.setSize(width, defChartHeight);
			m_chartAdapter.getView().requestLayout();
			m_contentView.requestLayout();
		}
	}

	/**
	 * Larger chart fills what is left: for example, content 2000 − price panel upper part 300 −
	 * button or error row 150 − watermark 50 = 1500. Otherwise the height is width × 14 / 27 in
	 * integer maths, so width 1080 gives 15120 / 27 = 560.
	 */
	private int defChartHeight(int width) {
		if (PersistentSettings.instance.largerChart()) {
			return m_contentView.getHeight() - m_pricePanelView.findViewById(R.id.source).getHeight() -
				ResourceStrings.getDimensionPixelSize(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height) - m_watermarkTxt.getHeight();
		} else {
			return width * 14 / 27;
		}
	}

	/**
	 * The research section is reloaded on the UI thread, and nothing happens when no research
	 * section was built.
	 */
	public void onResearchLoaded() {
		LOG.info("onResearch() got research html from backend " + m_record.contractExchange());
		final RegularPortfolioAdapter section = sectionWrapper(ResearchSection.SECTION_ID);
		if (section instanceof ResearchSection) {
			runOnUiThread(() -> ((ResearchSection) section).reload(null));
		}
	}

	public void onAnalystRatingsLoaded() {
		final RegularPortfolioAdapter section = sectionWrapper(AnalystRatingsSection.SECTION_ID);
		if (section instanceof AnalystRatingsSection) {
			runOnUiThread(() -> {
				AnalystRatingsSection ratingsSection = (AnalystRatingsSection) section;
				ratingsSection.refresh();
			});
		}
	}

	/**
	 * Sets the news list's height from its adapter as a fixed height; nothing happens while the
	 * table has no list view.
	 */
	static void updateNewsTableHeight(NewsTableHolder mLiveNewsHolder) {
		final NewsTableParts parts = mLiveNewsHolder.parts();
		ListView contentView = parts.table().listView();
		if (contentView != null) {
			ViewUtils.setListHeight(parts.adapter(), contentView, true /* setFixedHeight */);
		}
	}

	/**
	 * Only sections the record lists that were built as ShowMoreSectionView are activated and
	 * subscribed; other listed ids are passed over.
	 */
	private void showReuters2SectionsIfNeeded() {
		final List<PersistentAccess> reuters2Sections = m_record.reuters2Sections();
		if (reuters2Sections != null) {
			for (PersistentAccess id : reuters2Sections) {
				RegularPortfolioAdapter section = m_sections.get(id.id());
				if (section instanceof ShowMoreSectionView) {
					((ShowMoreSectionView) section).activate();
					m_subscription.subscribeWebAppSection(id, section);
				}
			}
		}
	}

	@Override
	public void bindTable(ListView listView, TableAdapterBase tableModel) {
		listView.setAdapter((TableScroller) tableModel);
		tableModel.onBind();
	}

	@Override
	public void unbindTable(TableAdapterBase tableModel) {
		tableModel.onUnbind();
	}

	/**
	 * The wheel button, wheel ad and option exercise button show only when the user can trade as
	 * well as when their own condition holds.
	 */
	private void showOrderWheelButton(boolean showWheel) {
		m_extraLogic.showOrderWheelButton(showButtonsPanel() && showWheel);
	}

	private void showOrderWheelAd(boolean showWheel) {
		if(m_orderWheelAd != null) {
			m_orderWheelAd.show(showButtonsPanel() && showWheel);
		}
	}

	/**
	 * Dismissing also drops the ad, so later showOrderWheelAd calls do nothing.
	 */
	private void dismissOrderWheelAd() {
		if (m_orderWheelAd != null) {
			m_orderWheelAd.dismiss();
			m_orderWheelAd = null;
		}
	}

	private void showOptionExerciseButton(boolean showOptionExercise) {
		m_extraLogic.showOptionExerciseButton(showButtonsPanel() && showOptionExercise);
	}

	@Override public void closeComboSide(boolean sell) {
		getSubscription().closeComboSide(sell);
	}

	/**
	 * Header text built from the record's current fields, unlike getDescription, which uses the
	 * launch contract info.
	 */
	@Override public CharSequence headerTitle() {
		return ViewUtils.formatDescription(
			m_record.getSecType(),
			m_record.getActivityModel(),
			m_record.getExchange(),
			m_record.getSymbol(),
			m_record.getContractDescription(),
			m_record.longDescription());
	}

	@Override public OrderRecord record() {
		return m_record;
	}

	@Override protected int customTitleLayoutId() {
		return R.layout.window_title_contract_details;
	}

	@Override public boolean launchedFromContractDetails() {
		return m_launchedFromContractDetails;
	}

	/**
	 * Keeps partition sections matched to the record's allocations. It does nothing before the
	 * partition container exists, and clears everything when the partitioned portfolio no longer
	 * applies.
	 */
	@Override public void updatePartitionAllocations() {
		if (m_partitionSectionsContainer == null) {
			return;
		}

		if (!supportPartitionedPortfolio(record())) {
			m_partitionSectionsContainer.removeAllViews();
			m_partitionSections.clear();
			return;
		}

		PartitionAllocations allocationsObj = m_record.partitionAllocations();
		if (allocationsObj != null) {
			List<PartitionAllocation> allocations = allocationsObj.allocations();
			// Sections are rebuilt only when the counts differ. With equal counts but different
			// ids the old sections stay, and each unmatched one is reported along with both id
			// lists.
			if (m_partitionSections.size() != allocations.size()) {
				m_partitionSectionsContainer.removeAllViews();
				m_partitionSections.clear();
				addPartitionSections(m_partitionSectionsContainer, allocations);
			}

			PartitionSection sectionToExpand = null;
			for (PartitionSection partitionSection : m_partitionSections.values()) {
				PartitionAllocation allocation = findPartitionAllocationById(allocations, partitionSection.id());
				if (allocation != null) {
					partitionSection.update(m_record, allocation);
					// The section for the partition named in the intent is chosen once; the id is
					// then cleared so later updates do not expand it again.
					if (m_initiallyExpandedPartitionId != null && allocation.id().equals(m_initiallyExpandedPartitionId)) {
						m_initiallyExpandedPartitionId = null;
						sectionToExpand = partitionSection;
					}
				} else {
					AppLog.reportError("ContractDetailsActivity2.updatePartitionAllocations collections sizes don't match. " +
						"m_partitionSections size = " + m_partitionSections.size() + " allocations size = " + allocations.size());
					StringBuilder wrapperIds = new StringBuilder();
					wrapperIds.append("Wrapper ids is: ");
					StringBuilder allocationIds = new StringBuilder();
					allocationIds.append("Allocation ids is: ");
					for (PartitionSection paw : m_partitionSections.values()) {
						wrapperIds.append(paw.id()).append(", ");
					}
					for (PartitionAllocation al : allocations) {
						allocationIds.append(al.id()).append(", ");
					}
					AppLog.reportError("ContractDetailsActivity2.updatePartitionAllocations " + wrapperIds);
					AppLog.reportError("ContractDetailsActivity2.updatePartitionAllocations " + allocationIds);
				}
			}
			// Expanded only after all partition sections are updated.
			if (sectionToExpand != null) {
				sectionToExpand.setExpanded(true);
			}
		}
	}

	private PartitionAllocation findPartitionAllocationById(List<PartitionAllocation> allocations, String id) {
		for (PartitionAllocation allocation : allocations) {
			if (AppLog.areEqual(allocation.id(), id)) {
				return allocation;
			}
		}
		return null;
	}

	/**
	 * Opens order entry. For closing, the side is chosen from the sign of the partition's or the
	 * record's position: "-100" gives size −100 and side 'B', "50" gives 'S', and a zero position
	 * also gives 'S'. The size is passed as parsed, sign included.
	 */
	@Override public void createOrder(char side, boolean closePosition, final PartitionAllocation partitionAllocation) {
		LOG.info("createOrder(side=" + side + ", closePosition=" + closePosition + ")");
		if (control().isPaidAccount() && startFullAuthIfNeeded()) {
			return;
		}

		double size = 0;

		if (closePosition) {
			size = ViewUtils.parseDouble(partitionAllocation != null ? partitionAllocation.position() : m_record.position());

			if (size < 0) {
				side = 'B';
			} else {
				side = 'S';
			}
		}

		try {
			// The order screen is started through a package context from the config helper. If
			// that package is missing, child navigation is reset and the error logged.
			Context ctx = createPackageContext(ConfigItemsHelper.PACKAGE_NAME, 0);
			Intent intent = new Intent(ctx, OrderEditActivity.class);

			addContractDetailsExtras(intent);
			intent.putExtra("atws.act.contractdetails.orderSize", size);
			intent.putExtra("atws.act.contractdetails.orderSide", side);
			intent.putExtra("atws.act.contractdetails.orderClose", closePosition);
			intent.putExtra("atws.activity.orders.sameRecord", true);
			if (partitionAllocation != null) {
				intent.putExtra("atws.pportfolio.partition.id", partitionAllocation.partitionId());
			}

			childNavigation(true);
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			childNavigation(false);
			AppLog.error(e);
		}
	}

	@Override public void exerciseOption() {
		LOG.info("exerciseOption()");
		openAlternativeOrderScreen(AppHolder.instance().optionExerciseActivity(), null);
	}

	/**
	 * Opens the exit strategy tool for a result. It is skipped for re-authentication or while
	 * paused.
	 */
	@Override public void exitStrategy() {
		LOG.info("exitStrategy()");
		if (control().isPaidAccount() && startFullAuthIfNeeded()) {
			return;
		}

		ActivityStates st = states();
		AppLog.log("CD.showExitStrategy() states: " + st, true);
		if (st.isPaused()) {
			AppLog.warning("ignored showExitStrategyTool: OrderEditActivity is paused");
			return;
		}
		try {
			// keeps the checked catch below compilable
			if (false) {
				throw (PackageManager.NameNotFoundException) null;
			}
			Intent intent = ExitStrategyActivity.createIntent(this);

			String pos = record().position();

			// The side is the opposite of the position: "-25" gives BUY, "25" gives SELL, and an
			// empty position gives NONE.
			OrderSide side = OrderSide.NONE;
			if (AppLog.isNotEmpty(pos)) {
				side = pos.startsWith("-") ? OrderSide.BUY : OrderSide.SELL;
			}
			intent.putExtra("atws.act.contractdetails.orderSide", side.getCode());

			addContractDetailsExtras(intent);
			startActivityForResult(intent, ActivityRequestCodes.EXIT_STRATEGY);
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.error("showExitStrategyTool error: " + e, e);
		}
	}

	/**
	 * Lazily sets the subscription. A located one is reused only when it was made for this record;
	 * otherwise a new one is created for it.
	 */
	@Override public ContractSubscription getSubscription() {
		if (m_subscription == null) {
			ContractSubscription loc = locateSubscription();

			if (loc != null && loc.isForRecord(m_record)) {
				m_subscription = loc;
			} else {
				m_subscription = new ContractSubscription(this, m_record);
			}
		}
		return m_subscription;
	}

	/**
	 * Opens the legs watchlist with the conid of each combo leg; without an activity model nothing
	 * opens and an error is reported.
	 */
	@Override public void openLegsWatchList() {
		Class optionsComboActivityClass = AppHolder.instance().legsWatchlistActivity();
		Intent i = new Intent(this, optionsComboActivityClass);
		if (m_record.getActivityModel() != null) {
			ArrayList conids = new ArrayList<>();
			for (ActivityModel.Leg comboLeg : m_record.getActivityModel().legs()) {
				conids.add(comboLeg.contract().getConid());
			}
			i.putExtra("atws.combo.contractdetails.legs.conids", conids);
			i.putExtra("atws.activity.conidExchange", m_record.getConid());
			i.putExtra("atws.activity.legs.position", (String) null);
			startActivity(i);
		} else {
			AppLog.reportError("No conidEx");
		}
	}

	/**
	 * onSecTypeUpdated runs only when the record's sec type differs from the one held.
	 */
	private void secTypeUpdate() {
		ContractInfo fresh = ContractInfo.fromKey(m_record.getSecType());
		if (!fresh.equals(m_secType)) {
			m_secType = fresh;
			onSecTypeUpdated();
		}
	}

	/**
	 * An empty contract type does nothing. Otherwise the subscription gets the type, stocks are
	 * saved to the recent-visited database with the current time (the database is then trimmed and
	 * closed), and every section is told the new type.
	 */
	private void onSecTypeUpdated() {
		if (ContractInfo.isEmptyContract(m_secType)) {
			return;
		}
		m_subscription.setSecType(m_secType);
		if (AppLog.areEqual(m_secType, ContractInfo.STOCK)) {
			// append to db
			RecentVisitedDatabase db = new RecentVisitedDatabase(getApplicationContext());
			db.save(new RecentVisitedEntry(Integer.toString(m_record.getActivityModel().getConid()), System.currentTimeMillis()));
			db.trim();
			db.close();
		}
		for (RegularPortfolioAdapter section : m_sections.values()) {
			section.onSecTypeChanged(m_secType);
		}
	}

	/**
	 * May be called off the UI thread; the UI work is posted through m_mdUpdateRunnable.
	 */
	@Override public void updateFromRecord(OrderRecord record) {
		runOnUiThread(m_mdUpdateRunnable);
	}

	/**
	 * One pass that brings the whole screen in line with the record. It runs for every update and
	 * once from GlobalLayoutListener.
	 */
	private void updateFromRecordUi() {
		// A screen that is gone stops getting the record's updates (onDestroy), also one posted just before it.
		if (isDestroyed()) {
			return;
		}
		// The search item follows the record, so the watchlist dialog and later screens get
		// current data.
		m_data.getSearchItem().updateFrom(m_record);
		secTypeUpdate();

		String conidExch = m_record.getConidExchange();

		// The performance panel is activated and subscribed once, the first time the web app
		// becomes allowed for this contract.
		if (PerformanceDetailsWebAppSubscription.isAllowed(conidExch)) {
			PerformanceDetailsPanel panel = (PerformanceDetailsPanel) getSection(PersistentAccess.PERFORMANCE.id());
			if (panel != null && !panel.isActivated()) {
				panel.activate();
				m_subscription.subscribePerformanceDetails();
			}
		}
		updatePartitionAllocations();

		final String exchange = m_record.getExchange();
		final int displayRuleID = ConfigItemsHelper.displayRuleId(m_record, exchange, false);
		String sym = ViewUtils.symbolFor(m_record.getSymbol(), m_record.getSecType());
		String conidEx = m_record.getContractDescription();

		// When the record has no symbol yet, it comes from the launch contract info, or is empty
		// without one.
		if (AppLog.isEmpty(sym)) {
			final ContractInfo2 contractInfo2 = m_data != null ? m_data.getContractInfo2() : null;
			sym = contractInfo2 != null ? ViewUtils.symbolOf(contractInfo2) : "";
		}

		ContractExchange descrCex = m_record.contractExchange();
		String descrExchange = descrCex != null ? descrCex.exchange() : null;
		if (descrExchange == null) {
			descrExchange = m_data.getContractInfo2().exchange();
		}

		CharSequence description = ViewUtils.formatDescription(
			m_record.getSecType(),
			m_record.getActivityModel(),
			descrExchange, sym, conidEx,
			m_record.longDescription());
		updateCaptionIfNeeded(description);

		// While the calendar is allowed, activate and subscribeCalendar are called on each pass,
		// and the calendar follows the description exchange.
		if (calendarSectionAllowed()) {
			CalendarSection calendar = (CalendarSection) getSection(PersistentAccess.CALENDAR.id());
			if (calendar != null) {
				calendar.activate();
				m_subscription.subscribeCalendar();
				calendar.setExchange(descrExchange);
			}
		}

		m_pricePanel.applyQuoteData(m_record, displayRuleID);
		// the sections follow the record as the price panel does (the market data section's header and table)
		restoreRecordData(m_sections);

		// The wheel button and the wheel ad share one condition from the contract's conid and
		// exchange, then each is gated on trading.
		boolean showWheelButton = MarketDataUtils.supportsWheelOrder(conidExch);
		showOrderWheelButton(showWheelButton);
		showOrderWheelAd(showWheelButton); // same logic

		if (control().getReadOnlyState().isOptionExerciseEnabled()) {
			showOptionExerciseButton(m_record.canExerciseOption());
		}
		// Exit strategy needs trading, a non-zero position and the feature switch.
		m_extraLogic.showExitStrategyButton(showButtonsPanel() && hasPosition() && control().getReadOnlyState().isExitStrategyEnabled());

		if (control().getReadOnlyState().isShowWebNewsEnabled()) {
			showReuters2SectionsIfNeeded();
		}

		// Buttons are re-laid once when trading permission first arrives, then only when canTrade
		// flips. With permission null, m_prevCanTrade stays null; when permission arrives and
		// canTrade is true, the buttons update and true is stored; a later false updates them
		// again.
		if ((m_prevCanTrade == null && m_record.tradingPermission() != null)
			|| (m_prevCanTrade != null && canTrade() != m_prevCanTrade)) {
			m_extraLogic.showBookTraderButton(showButtonsPanel() && allowBookTrader());
			m_buttonsPanel.updateButtons();

			if (m_record.tradingPermission() != null) {
				m_prevCanTrade = canTrade();
			}
		}

		// Derivative buttons follow the record's derivative sec types and whether the launch
		// contract has options.
		refreshFutOptButtons(m_record.derivativeSecTypes(), m_contractInfo.hasOptions());
		refreshSectionsVisibility();
		if (m_chartAdapter != null) {
			m_chartAdapter.setChartParams(m_record);
		}
	}

	/**
	 * Research sections change visibility only when it differs from the current research rule; the
	 * analyst ratings section is refreshed on every pass.
	 */
	private void refreshSectionsVisibility() {
		for (RegularPortfolioAdapter s : m_sections.values()) {
			if (s != null) {

				if ((AppLog.areEqual(PersistentAccess.WEB_RESEARCH.id(), s.id()) || AppLog.areEqual(PersistentAccess.RESEARCH.id(), s.id()))
					&& s.isVisible() != supportResearch()) {
					s.setVisible(supportResearch());
				}

				if (AppLog.areEqual(PersistentAccess.ANALYST_RATINGS.id(), s.id())) {
					((AnalystRatingsSection) s).refresh();
				}
			}
		}
	}

	/**
	 * Book trader is offered for non-combos whose contract the filters allow to be traded.
	 */
	private boolean allowBookTrader() {
		return !isComboLoaded() && ContractFilters.canTradeContract(m_secType, record());
	}

	/**
	 * Derivatives show for a special derivative-types string. Future options need the future key
	 * in that string and options on the contract. Future spread needs the record itself to be a
	 * future.
	 */
	private void refreshFutOptButtons(String mainContractType, boolean hasOptions) {
		final SnapshotExtras auxExtra = m_extraLogic;
		if (auxExtra != null) {
			auxExtra.showDerivativesButton(ContractFilters.isSpecialString(mainContractType));
			auxExtra.showFutureOptionsButton(!AppLog.isEmpty(mainContractType) && mainContractType.contains(ContractInfo.FUTURE.getKey()) && hasOptions);
			auxExtra.showFutureSpreadButton(ContractInfo.FUTURE.getKey().equals(m_record.getSecType()));
		}
	}

	/**
	 * Futures open a future option chain and other types an option chain, both for a result with
	 * COMBO_SCREEN; the record must have a contract exchange here.
	 */
	@Override public void openOptionsChainScreen() {
		startActivityForResult(
			OptionChainActivity.getStartActivityIntent(
				this,
				m_record.getConid(),
				m_record.contractExchange().exchange(),
				(ContractInfo.FUTURE.equals(ContractInfo.fromKey(m_record.getSecType())) ? ContractInfo.FUTURE_OPTION : ContractInfo.OPTION).getKey(),
				false,
				Integer.MIN_VALUE),
			ActivityRequestCodes.COMBO_SCREEN);
	}

	/**
	 * Nothing opens without a record or an activity model; exchange and symbol may be null without
	 * a contract exchange.
	 */
	@Override public void openWebAppOptionsChainScreen() {
		ContractExchange cex = m_record != null ? m_record.contractExchange() : null;
		String exchange = cex != null ? cex.exchange() : null;
		String symbol = cex != null ? cex.symbol() : null;

		if (m_record != null) {
			ActivityModel comboInfo = m_record.getActivityModel();
			if (comboInfo != null) {
				String secType = m_record.getSecType();
				String type = (ContractInfo.FUTURE.equals(ContractInfo.fromKey(secType)) ? ContractInfo.FUTURE_OPTION : ContractInfo.OPTION).getKey();

				startActivityForResult(
					WebAppComboActivity.getStartActivityIntent(this, String.valueOf(comboInfo.getConid()), symbol, secType, exchange, type, false),
					ActivityRequestCodes.COMBO_SCREEN);
			}
		}
	}

	/**
	 * Only a future opens the spread screen; the record must have an activity model and a contract
	 * exchange.
	 */
	@Override public void openFutureSpreadScreen() {
		ActivityModel combo = m_record.getActivityModel();
		String exchange = m_record.contractExchange().exchange();
		if (m_record.getSecType().equals(ContractInfo.FUTURE.getKey())) {
			startActivityForResult(
				FutureSpreadActivity.getStartActivityIntent(this, Integer.toString(combo.getConid()), m_record.getContractDescription(), exchange, false, Integer.MIN_VALUE),
				ActivityRequestCodes.COMBO_SCREEN);

		}
	}

	@Override public void openBookTrader() {
		LOG.info("openBookTrader()");
		openAlternativeOrderScreen(AppHolder.instance().bookTraderActivity(), null);
	}

	@Override public void openWheelOrder() {
		LOG.info("openWheelOrder()");
		String misc = MarketDataUtils.allowsPortraitWheel(m_record.getConidExchange()) ? "" : "force_landscape";
		openAlternativeOrderScreen(SwiftOrderActivity.class, misc);
	}

	private void openSectionsEditor() {
		Intent i = new Intent(this, CdSectionEditorActivity.class);
		startActivity(i);
	}

	@Override public void addTickerToWatchlist() {
		showDialog(127);
	}

	/**
	 * Menu items in order: Buy, Sell, Close position, a separator, chart settings (only with an
	 * embedded chart) and page customisation.
	 */
	@Override public List<ConfigItem<? extends Object>> configItemsList() {
		List<ConfigItem<? extends Object>> cfgList = new ArrayList<>();

		cfgList.add(
			new ConfigItem(ResourceStrings.getString(R.string.BUY), ConfigItem.Kind.ACTION,
				() -> createOrder('B', false, null), null, "Buy")
		);

		cfgList.add(
			new ConfigItem(ResourceStrings.getString(R.string.SELL), ConfigItem.Kind.ACTION,
				() -> createOrder('S', false, null), null, "Sell")
		);

		// The 'B' passed here is not final: createOrder picks the side from the position's sign
		// when closing.
		cfgList.add(
			new ConfigItem(ResourceStrings.getString(R.string.CLOSE_POSITION), ConfigItem.Kind.ACTION,
				() -> createOrder('B', true, null), null, "ClosePosition")
		);

		cfgList.add(new ConfigItem(ConfigItem.Kind.SEPARATOR));


		if (showIntegratedChart()) {
			cfgList.add(
				new ConfigItem(ResourceStrings.getString(R.string.CHART_SETTINGS_2), ConfigItem.Kind.ACTION,
					() -> showDialog(40), null, "ChartSettings")
			);
		}

		cfgList.add(
			new ConfigItem(ResourceStrings.getString(R.string.CUSTOMIZE_PAGE), ConfigItem.Kind.ACTION,
				() -> openSectionsEditor(), null, "Sections")
		);

		return cfgList;
	}

	/**
	 * Bond data needs both the bond trading permission and a sec type matching bonds.
	 */
	public static boolean isBondDataAllowed(String secType) {
		return control().getReadOnlyState().isAllowBondTrading() && ContractInfo.BOND.matches(secType);
	}

	/**
	 * Each lookup casts the found section to its panel type and returns null when that section was
	 * not built.
	 */
	private PerformanceDetailsWebViewWrapper getPerformanceDetailsWebViewWrapper() {
		RegularPortfolioAdapter s = getSection(PersistentAccess.PERFORMANCE.id());
		return s != null ? ((PerformanceDetailsPanel) s).webViewWrapper() : null;
	}

	private PerformanceDetailsWebViewWrapper getFundDescriptionWebViewWrapper() {
		RegularPortfolioAdapter s = getSection(PersistentAccess.MUTUAL_FUNDS.id());
		return s != null ? ((FundDescriptionPanel) s).webViewWrapper() : null;
	}

	private PerformanceDetailsWebViewWrapper getCalendarWebViewWrapper() {
		RegularPortfolioAdapter s = getSection(PersistentAccess.CALENDAR.id());
		return s != null ? ((CalendarSection) s).webViewWrapper() : null;
	}

	/**
	 * Only performance, mutual fund and calendar web views are served by kind; other kinds get
	 * null and a debug log.
	 */
	@Override
	public PerformanceDetailsWebViewWrapper webViewWrapper(WebAppComponentType.WebAppComponentKind screenType) {
		switch (screenType) {
			case PERF:
				return getPerformanceDetailsWebViewWrapper();
			case MFUNDS:
				return getFundDescriptionWebViewWrapper();
			case CALENDAR:
				return getCalendarWebViewWrapper();
			default:
				LOG.debug("WebViewWrapper from ContractDetailsActivity is requested for unknown screenType = " + screenType);
				return null;
		}
	}

	/**
	 * Looks only among regular sections; any other type, or a missing id, is reported and gets
	 * null.
	 */
	@Override
	public PerformanceDetailsWebViewWrapper webViewWrapper(String sectionId) {
		RegularPortfolioAdapter s = m_sections.get(sectionId);
        if (s instanceof ContractDetailsPanel) {
            return ((ContractDetailsPanel)s).webViewWrapper();
        }
		AppLog.reportError("ContractDetailsActivity2.webViewWrapper: wrong type for section with ID=" + sectionId);
		return null;
	}

	@Override protected boolean showNavMenu() {
		return true;
	}

	@Override protected boolean supportsTheming() {
		return true;
	}

	/**
	 * The working orders list under the chart is bound to this view id.
	 */
	@Override protected int listId() {
		return R.id.live_orders_list;
	}

	public RelatedPositionsAdapter getRelatedPositionsTableModelAdapter() {
		return m_relatedPositionsSection == null ? null : m_relatedPositionsSection.tableModelAdapter();
	}

	/**
	 * TipRanks opens with the widget's enum name, the offered options and the subscription's
	 * ticker.
	 */
	public void openTipRanks(TipRanksUrlFormer.Widget widget, CharSequence[] availableSolution) {
		final Intent intent = new Intent(this, TipRanksActivity.class);
		intent.putExtra("tipranks_widget", widget.name());
		intent.putExtra("tipranks_widget_availability", availableSolution);
		intent.putExtra("ticker", m_subscription.ticker());
		startActivity(intent);
	}

	@Override public void exportToCalendar(String startDate, String endDate, long eventId) {
		CalendarExporter.export(startDate, endDate, eventId, this);
	}

	@Override public StateChangeListener eventListener() {
		return this;
	}

	/**
	 * A state change clears scroll bit 2 if set, so the section can be scrolled into view, and
	 * onStateChangeFinished sets it again.
	 */
	@Override public void onStateChangeStarted(String section, RegularPortfolioAdapter scrollTo, boolean start) {
		m_programScrollDisabled = m_xScroll.isScrollBitSet(2L);
		if (m_programScrollDisabled) {
			m_xScroll.allowScroll(2L);
		}
	}

	/**
	 * After expanding, the view scrolls just enough to show the section's scroll height above the
	 * visible bottom. The bottom is extended by the panel height when buttons show. For example,
	 * bottom 1800 + panel 150 = 1950; scrollHeight 600 puts the line at 1350, and a section top at
	 * 1500 gives delta 150, so the view scrolls by 150. A delta of zero or less means no scroll.
	 */
	@Override public void onStateChangeFinished(String section, RegularPortfolioAdapter scrollTo, boolean expand) {
		if (expand) {
			int scrollHeight = scrollTo.scrollHeight();
			if (scrollHeight != 0) {
				Rect targetViewRect = new Rect();
				Rect scrollRoot = new Rect();

				scrollTo.getView().getGlobalVisibleRect(targetViewRect);
				m_xScroll.getGlobalVisibleRect(scrollRoot);
				if (!m_buttonsPanel.isAllHidden()) {
					scrollRoot.bottom += m_buttonsPanel.getLayout().getHeight();
				}
				int delta = targetViewRect.top - (scrollRoot.bottom - scrollHeight);
				if (delta > 0) {
					m_xScroll.scrollBy(0, delta);
				}
			}
		}
		if (m_programScrollDisabled) {
			m_xScroll.stopScroll(2L);
		}
	}

	/** A tap on one of the contract's orders shows its order sheet. */
	@Override public void onLiveOrderClick(atws.shared.activity.liveorders.LiveOrderRow order) {
		showOrderBottomSheet(new OrderRow(order.getOrder()));
	}

	/**
	 * The order is stored in the subscription before the sheet shows, so a recreated screen can
	 * re-initialise the sheet from it.
	 */
	public void showOrderBottomSheet(OrderRow orderEntry) {
		ContractDetailsOrderBottomSheet bs = new ContractDetailsOrderBottomSheet();
		m_subscription.setSelectedOrder(orderEntry);
		initSheetFromOrder(orderEntry, bs);
		bs.show(getSupportFragmentManager(), ORDER_SHEET);
	}

	/**
	 * The sheet allows an exit strategy only when the post-trade check returns no reason to hide
	 * it, based on the order's status, type, cash quantity and whether it is an option order.
	 */
	protected void initSheetFromOrder(OrderRow orderEntry, ContractDetailsOrderBottomSheet bs) {
		Order originalOrder = orderEntry.getOrder();
		Number cashQty = originalOrder.cashQty();
		boolean isOption = originalOrder.optionDetails() != null;
		OrderType ordType = OrderType.fromCode(originalOrder.orderTypeCode());
		String closeCancelledReason = PostTradeExperienceFragment.shouldHideExitStrategy(
				orderEntry.getOrder().getStatus(), isOption, ordType, record(), cashQty);
		bs.initOrder(orderEntry, m_data, closeCancelledReason == null);
	}

	/** The contract's orders changed: the order sheet shows its order as it is now. */
	private final Runnable m_orderSheetUpdater = () -> runOnUiThread(() -> {
		// The orders list is copied while holding its own lock, keeping only OrderRow entries; the
		// sheet is then updated from the copy outside the lock.
		List<OrderRow> orders = new ArrayList<OrderRow>();
		synchronized (m_subscription.orders().getOrders()) {
			for (Object row : m_subscription.orders().getOrders()) {
				if (row instanceof OrderRow) {
					orders.add((OrderRow) row);
				}
			}
		}
		updateOrderBottomSheetIfNeeded(orders);
	});

	/**
	 * Does nothing without a shown sheet or a selected order; otherwise the sheet gets the row
	 * whose order id matches the selected one.
	 */
	public void updateOrderBottomSheetIfNeeded(List<OrderRow> updatedOrders) {
		ContractDetailsOrderBottomSheet bs = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag(ORDER_SHEET);
		if(bs == null || m_subscription.selectedOrder() == null) {
			return;
		}
		for (OrderRow order : updatedOrders) {
			if (AppLog.areEqual(order.orderId(), m_subscription.selectedOrder().orderId())) {
				bs.updateOrder(order);
			}
		}
	}

	@Override public Activity activity() {
		return this;
	}

	/**
	 * The chart, buy and sell buttons and the not-available text, arranged by setting and shown by
	 * trading rights; allHidden tells the scroll and expand code whether the panel shows any
	 * button.
	 */
	private final class ButtonsPanel {
		final int layoutId;
		private LinearLayout layout;
		private View fullChartButton;
		private View buyButton;
		private View sellButton;
		private TextView notAvailableText;
		private boolean allHidden;

		/**
		 * If the layout id is not found the view fields stay null and the buttons are neither
		 * arranged nor updated.
		 */
		private ButtonsPanel(int layoutId) {
			this.layoutId = layoutId;

			final View view = findViewById(layoutId);
			if (view == null) {
				return;
			}

			layout = (LinearLayout) view;
			fullChartButton = layout.findViewById(R.id.full_chart);
			buyButton = layout.findViewById(R.id.btn_buy);
			sellButton = layout.findViewById(R.id.btn_sell);
			notAvailableText = layout.findViewById(R.id.notAvailableForTrading);
			notAvailableText.setOnClickListener((View v) -> {
				this.onNotAvailableClick(v);
			});

			arrangeButtons();
			updateButtons();
		}

		/**
		 * Shows the not-available-for-trading text as a toast.
		 */
		private void onNotAvailableClick(View v) {
			Toast.makeText(ContractDetailsActivity2.this, notAvailableText.getText().toString(), Toast.LENGTH_LONG).show();
		}

		public View getLayout() {
			return layout;
		}

		boolean isAllHidden() {
			return allHidden;
		}

		/**
		 * One listener for all three buttons, told apart by view id.
		 */
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id = v.getId();

				if (id == R.id.btn_buy) {
					createOrder('B', false, null);
				} else if (id == R.id.btn_sell) {
					createOrder('S', false, null);
				} else if (id == R.id.full_chart) {
					showFullScreenChart();
				}

				layout.requestLayout();
			}
		};

		/**
		 * Rebuilds the row: chart button first, then sell and buy in the order the setting picks,
		 * then the not-available text.
		 */
		void arrangeButtons() {
			layout.removeAllViews();
			boolean reverse = PersistentSettings.instance.sellButtonFirst();

			layout.addView(fullChartButton);
			if (reverse) {
				layout.addView(sellButton);
				layout.addView(buyButton);
			} else {
				layout.addView(buyButton);
				layout.addView(sellButton);
			}

			layout.addView(notAvailableText);
		}

		/**
		 * With trading allowed, buy and sell show and the text hides. Without it they hide, and
		 * the text shows the record's inactive reasons once permission is known. The chart button
		 * hides when the chart is embedded or the contract is a combo.
		 */
		void updateButtons() {
			if (showButtonsPanel()) {
				buyButton.setVisibility(View.VISIBLE);
				sellButton.setVisibility(View.VISIBLE);
				buyButton.setOnClickListener(clickListener);
				sellButton.setOnClickListener(clickListener);

				if (showIntegratedChart() || isComboLoaded()) {
					fullChartButton.setVisibility(View.GONE);
				} else {
					fullChartButton.setOnClickListener(clickListener);
				}

				notAvailableText.setVisibility(View.GONE);
			} else {
				buyButton.setVisibility(View.GONE);
				sellButton.setVisibility(View.GONE);

				if (showIntegratedChart() || isComboLoaded()) {
					fullChartButton.setVisibility(View.GONE);
					notAvailableText.getLayoutParams().height = ResourceStrings.getDimensionPixelSize(R.dimen.cd_error_height);
					notAvailableText.setMaxLines(3);
				} else {
					fullChartButton.setOnClickListener(clickListener);
					notAvailableText.getLayoutParams().height = ResourceStrings.getDimensionPixelSize(R.dimen.ct_new_button_height);
					notAvailableText.setMaxLines(2);
				}

				// Inactive reasons are joined with "; ", so ["A", "B"] shows "A; B"; with no
				// reasons a default not-available text is used.
				if (m_record.tradingPermission() != null) {
					String[] inactiveReasons = m_record.inactiveReasons();
					if (inactiveReasons != null) {
						StringBuilder text = new StringBuilder();
						for (int i = 0; i < inactiveReasons.length; i++) {
							text.append(inactiveReasons[i]);
							if (i < inactiveReasons.length - 1) {
								text.append("; ");
							}
						}
						notAvailableText.setText(text.toString());
					} else {
						notAvailableText.setText(ResourceStrings.getString(R.string.NOT_AVAILABLE_FOR_TRADING));
					}
					notAvailableText.setVisibility(View.VISIBLE);
				} else {
					notAvailableText.setVisibility(View.GONE);
				}
			}

			// allHidden is true when none of the chart, buy and sell buttons is VISIBLE; the
			// not-available text is not counted.
			allHidden = true;
			for (View buttonView : new View[] {fullChartButton, buyButton, sellButton}) {
				if (buttonView.getVisibility() == View.VISIBLE) {
					allHidden = false;
					break;
				}
			}
			layout.requestLayout();
		}
	}

	/**
	 * Runs once, on the first global layout, when views have sizes.
	 */
	private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override public void onGlobalLayout() {
			LOG.info("onGlobalLayout");

			// It removes itself first so later layouts do not repeat the work.
			m_contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			updateChartSize();

			if (m_chartAdapter != null) {
				m_subscription.chartSubscription().refreshChart();
			}

			// Only now may onResumeGuarded resize the chart; then the screen gets its first
			// record-driven pass.
			m_globalLayoutListenerCalled = true;
			updateFromRecordUi();
		}
	}
}
