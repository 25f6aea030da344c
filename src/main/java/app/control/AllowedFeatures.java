/*
 * Keeps the server's feature permissions as one bit set and answers the app's feature questions by
 * combining those bits with local FeatureSetting objects and static override flags. parseFeatures
 * turns the server's string into featureBits, marks the set as loaded and calls each registered
 * StatusListener, either at once or through the Dispatcher; resetFeatures clears the bits and
 * notifies the same way. Most query methods test one FeatureBit with hasFeature, and many then
 * pass that bit to a setting's resolve, whose return value is the final answer. Until
 * parseFeatures has run, every bit reads as clear.
 */
package app.control;

import AlvoVik.IbKeyAccessor;
import AlvoVik.IbKeyFeatureSupport;
import atws.ibkey.model.AccountFilter;

import utils.AppLog;
import common.ByteCodec;
import core.ClientSession;
import common.Dispatcher;
import common.FeatureSetting;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the allowed-feature bits received from the server, the local feature settings and the
 * local overrides, and notifies listeners when the bits change.
 */
public class AllowedFeatures {

	/**
	 * Static, so every instance shares it; in this class only isReady reads it.
	 */
	public static AtomicBoolean ready = new AtomicBoolean();

	// Local overrides; when set they take precedence over the server bits.
	private static Boolean fyiOverride = null;
	/**
	 * As with fyiOverride, null means the server bit decides. These fields are static, so an
	 * override set through any instance applies to all of them. The setters only store true or
	 * false, and nothing here puts null back.
	 */
	private static Boolean partitionPortfolioOverride = null;
	private static Boolean closeAllOverride = null;
	private static Boolean orderPresetsOverride = null;
	private static Boolean showExchangesOverride = null;
	private static Boolean ratingSolicitationOverride = null;
	private static Boolean searchByCompanyNameOverride = null;
	private static Boolean attachToWorkingOrderOverride = null;

	/**
	 * False until parseFeatures has run and false again after resetFeatures; listeners receive
	 * this value in onResult.
	 */
	private boolean featuresLoaded;
	/**
	 * Each constant pairs a position in featureBits with the name that setFeature and clearFeature
	 * log. hasFeature tests exactly that position, so the number decides which server bit a method
	 * reads. Several positions, such as 23, 31, 32 and 40, have no constant here and are never
	 * tested.
	 */
	public static final FeatureBit hotBackup = new FeatureBit(0, "HOT_BACKUP");
	public static final FeatureBit readOnlyAccess = new FeatureBit(1, "READ_ONLY_ACCESS");
	public static final FeatureBit allowHalted = new FeatureBit(2, "ALLOW_HALTED");
	public static final FeatureBit allowCloud = new FeatureBit(3, "ALLOW_CLOUD");
	public static final FeatureBit allowSocketDropOnInactivity = new FeatureBit(4, "ALLOW_SOCKET_DROP_ON_INACTIVITY");
	public static final FeatureBit allowMobileTradingAssistant = new FeatureBit(5, "ALLOW_MOBILE_TRADING_ASSISTANT");
	public static final FeatureBit noNameFeature = new FeatureBit(7, "");
	public static final FeatureBit allowNews = new FeatureBit(6, "ALLOW_NEWS");
	public static final FeatureBit allowStudyConfig = new FeatureBit(8, "ALLOW_STUDY_CONFIG");
	public static final FeatureBit allowAboutLinks = new FeatureBit(9, "ALLOW_ABOUT_LINKS");
	public static final FeatureBit allowShowLastKnownQuote = new FeatureBit(10, "ALLOW_SHOW_LAST_KNOWN_QUOTE");
	public static final FeatureBit allowFxPrecision = new FeatureBit(11, "ALLOW_FX_PRECISION");
	public static final FeatureBit allowPdf = new FeatureBit(12, "ALLOW_PDF");
	public static final FeatureBit allowAccountDailyPnl = new FeatureBit(13, "ALLOW_ACCOUNT_DAILY_PNL");
	public static final FeatureBit allowRealtimeCharts = new FeatureBit(14, "ALLOW_REALTIME_CHARTS");
	public static final FeatureBit allowCheckMargin = new FeatureBit(15, "ALLOW_CHECK_MARGIN");
	public static final FeatureBit allowResearch = new FeatureBit(16, "ALLOW_RESEARCH");
	public static final FeatureBit allowSha1ReadOnly = new FeatureBit(17, "ALLOW_SHA1_READ_ONLY");
	public static final FeatureBit allowFyi = new FeatureBit(18, "ALLOW_FYI");
	/**
	 * Still read by isSnapshotEnabled despite the deprecation.
	 */
	@Deprecated
	public static final FeatureBit allowAutoDelayed = new FeatureBit(19, "ALLOW_AUTO_DELAYED");
	public static final FeatureBit allowRepeatableCushionAlerts = new FeatureBit(20,
			"ALLOW_REPEATABLE_CUSHION_ALERTS");
	public static final FeatureBit allowFxPreciseOrders = new FeatureBit(21, "ALLOW_FX_PRECISE_ORDERS");
	public static final FeatureBit allowContractPnl = new FeatureBit(22, "ALLOW_CONTRACT_PNL");
	public static final FeatureBit allowPartitionPortfolio = new FeatureBit(24, "ALLOW_PARTITION_PORTFOLIO");

	public static final FeatureBit applicant = new FeatureBit(25, "APPLICANT");
	public static final FeatureBit ordAnyMd = new FeatureBit(26, "ORDANYMD");
	public static final FeatureBit allowRo = new FeatureBit(27, "ALLOW_RO");
	public static final FeatureBit mdFinishApp = new FeatureBit(28, "MD_FINISHAPP");
	public static final FeatureBit mcScan = new FeatureBit(29, "MCSCAN");
	public static final FeatureBit allowComboPositions = new FeatureBit(30, "ALLOW_COMBO_POSITIONS");

	public static final FeatureBit allowFa = new FeatureBit(33, "ALLOW_FA");
	public static final FeatureBit allowCloseAll = new FeatureBit(34, "ALLOW_CLOSEALL");
	public static final FeatureBit allowSevenDaysTrades = new FeatureBit(35, "ALLOW_SEVEN_DAYS_TRADES");

	public static final FeatureBit allowFuturesDisambiguation = new FeatureBit(36, "ALLOW_FUTURES_DISAMBIGUATION");
	public static final FeatureBit allowRollingPnl = new FeatureBit(37, "ALLOW_ROLLING_PNL");
	public static final FeatureBit allowIbBot = new FeatureBit(38, "ALLOW_IBBOT");
	public static final FeatureBit allowOrderPresets = new FeatureBit(39, "ALLOW_ORDER_PRESETS");
	public static final FeatureBit allowShowExchanges = new FeatureBit(41, "ALLOW_SHOW_EXCHANGES");
	public static final FeatureBit allowRatingSolicitation = new FeatureBit(43, "ALLOW_RATING_SOLICITATION");

	public static final FeatureBit allowSearchByCompanyName = new FeatureBit(44, "ALLOW_SEARCH_BY_COMPANY_NAME");

	public static final FeatureBit allowAttachToWorkingOrder = new FeatureBit(45, "ALLOW_ATTACH_TO_WORKING_ORDER");

	public static final FeatureBit allowOptionExercise = new FeatureBit(46, "ALLOW_OPTION_EXERCISE");
	public static final FeatureBit allowFopChainCombo = new FeatureBit(47, "ALLOW_FOP_CHAIN_COMBO");
	public static final FeatureBit allowNightly = new FeatureBit(49, "ALLOW_NIGHTLY");
	public static final FeatureBit allowOnDemandAccountList = new FeatureBit(50, "ALLOW_ON_DEMAND_ACCOUNT_LIST");

	public static final FeatureBit allowBetterComboUi = new FeatureBit(52, "ALLOW_BETTER_COMBO_UI");
	public static final FeatureBit allowMobileTelemetry = new FeatureBit(53, "ALLOW_MOBILE_TELEMETRY");
	public static final FeatureBit allowBondTrading = new FeatureBit(54, "ALLOW_BOND_TRADING");
	public static final FeatureBit allowTradingSettings = new FeatureBit(56, "ALLOW_TRADING_SETTINGS");
	@Deprecated
	public static final FeatureBit allowIbotFeedback = new FeatureBit(57, "ALLOW_IBOT_FEEDBACK");
	public static final FeatureBit allowTradeLaunchpad = new FeatureBit(58, "ALLOW_TRADE_LAUNCHPAD");
	public static final FeatureBit allowCalendar = new FeatureBit(59, "ALLOW_CALENDAR");

	public static final FeatureBit allowMobileDecisionMaker = new FeatureBit(60, "ALLOW_MOBILE_DECISION_MAKER");

	public static final FeatureBit allowPermissionInfo = new FeatureBit(61, "ALLOW_PERMISSION_INFO");

	public static final FeatureBit allowCcpWatchlist = new FeatureBit(62, "ALLOW_CCP_WATCHLIST");

	/**
	 * Bit 63 and every higher bit lie outside what a positive long can hold (bits 0 to 62).
	 * parseFeatures can therefore only receive them through the encoded byte form, not as a
	 * decimal number.
	 */
	public static final FeatureBit allowAsyncPresets = new FeatureBit(63, "ALLOW_ASYNC_PRESETS");
	public static final FeatureBit allowPositionContext = new FeatureBit(64, "ALLOW_POSITION_CONTEXT");
	public static final FeatureBit allowCcpScanners = new FeatureBit(65, "ALLOW_CCP_SCANNERS");
	public static final FeatureBit allowFxConversion = new FeatureBit(66, "ALLOW_FX_CONVERSION");

	/**
	 * This is a separate position from allowOptionExercise at bit 46. isOptionExerciseDisabled
	 * reads this one and isOptionExerciseEnabled the other, and neither checks the other.
	 */
	public static final FeatureBit disableOptionExercise = new FeatureBit(68, "DISABLE_OPTION_EXERCISE");

	public static final FeatureBit allowServerSorting = new FeatureBit(69, "ALLOW_SERVER_SORTING");
	public static final FeatureBit disableOrderWheel = new FeatureBit(70, "DISABLE_ORDER_WHEEL");
	public static final FeatureBit showGfisAttribution = new FeatureBit(71, "SHOW_GFIS_ATTRIBUTION");
	public static final FeatureBit liteUser = new FeatureBit(72, "LITE_USER");
	public static final FeatureBit showWebNews = new FeatureBit(73, "SHOW_WEB_NEWS");
	public static final FeatureBit alwaysWarn = new FeatureBit(75, "ALWAYS_WARN");
	public static final FeatureBit showTaxoptWeb = new FeatureBit(76, "SHOW_TAXOPT_WEB");
	public static final FeatureBit allowPostTrade = new FeatureBit(77, "ALLOW_POST_TRADE");
	public static final FeatureBit allowTypeAhead = new FeatureBit(78, "ALLOW_TYPE_AHEAD");

	/**
	 * resetFeatures assigns this value back to featureBits.
	 */
	private static final BigInteger emptyBits = BigInteger.ZERO;

	static {
		// BigInteger is immutable: the result is not stored, so emptyBits stays zero
		emptyBits.setBit(hotBackup.getBit());
	}

	/**
	 * BigInteger is immutable, so each change replaces the whole reference. Being volatile, a
	 * reader on another thread sees either the old set or the new one. It starts at zero, so
	 * hasFeature is false for every bit until a value arrives.
	 */
	private volatile BigInteger featureBits = BigInteger.ZERO;

	//
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,OptionExercise, true)@@
	public static FeatureSetting optionExerciseSetting = new FeatureSetting("OptionExercise", true);
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Web App Combo,true)@@
	private static final FeatureSetting webAppComboSetting = new FeatureSetting("Web App Combo", true);

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,IBot shortcuts,true)@@
	public static final FeatureSetting ibotShortcutsSetting = new FeatureSetting("IBot shortcuts", true);

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Performance Details,true)@@
	public static final FeatureSetting performanceDetailsSetting = new FeatureSetting("Performance Details", true);

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Trade Launchpad)@@
	public static final FeatureSetting tradeLaunchpadSetting = new FeatureSetting("Trade Launchpad");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,IbKey-DebitCard)@@
	public static final FeatureSetting ibKeyDebitCardSetting = new FeatureSetting.IbKeySetting("IbKey-DebitCard");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,IbKey-DirectDebit)@@
	public static final FeatureSetting ibKeyDirectDebitSetting = new FeatureSetting("IbKey-DirectDebit");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,IbKey-DepositCheck)@@
	public static final FeatureSetting ibKeyDepositCheckSetting = new FeatureSetting("IbKey-DepositCheck");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,ChartTrader,true)@@
	public static final FeatureSetting chartTraderSetting = new FeatureSetting("ChartTrader", true);

	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,StandaloneChartTrader)@@
	public static final FeatureSetting standaloneChartTraderSetting = new FeatureSetting("StandaloneChartTrader");

	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Disable Option Exercise)@@
	public static final FeatureSetting disableOptionExerciseSetting = new FeatureSetting("Disable Option Exercise");

	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Enforce OATS accounts)@@
	public static final FeatureSetting enforceOatsSetting = new FeatureSetting("Enforce OATS accounts");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting, Event Calendar)@@
	public static final FeatureSetting eventCalendarSetting = new FeatureSetting("Event Calendar");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting, Decision maker)@@
	public static final FeatureSetting decisionMakerSetting = new FeatureSetting("Decision maker");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,
	/// CCP Watchlists)@@
	public static final FeatureSetting ccpWatchlistsSetting = new FeatureSetting("CCP Watchlists");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,
	/// Position aggregation context)@@
	public static final FeatureSetting positionContextSetting = new FeatureSetting("Position aggregation context");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,
	/// Show position aggregation context)@@
	public static final FeatureSetting showPositionContextSetting = new FeatureSetting.ManagedSetting(
			"Show position aggregation context");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,
	/// Show position values in base currency)@@
	public static final FeatureSetting showPositionBaseCurrencySetting = new FeatureSetting(
			"Show position values in base currency");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Price Algo Attribute,true)@@
	public static final FeatureSetting priceAlgoAttributeSetting = new FeatureSetting("Price Algo Attribute", true);
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,
	/// Allow FX Conversion)@@
	public static final FeatureSetting fxConversionSetting = new FeatureSetting("Allow FX Conversion");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,
	/// CCP Scanners)@@
	public static final FeatureSetting ccpScannersSetting = new FeatureSetting("CCP Scanners");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Reuters 2 contract details sections)@@
	public static final FeatureSetting reutersContractDetailsSetting = new FeatureSetting(
			"Reuters 2 contract details sections");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Portfolio server sorting enabled.)@@
	public static final FeatureSetting serverSortingSetting = new FeatureSetting("Portfolio server sorting enabled.");

	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,ThemeInversion)@@
	public static final FeatureSetting themeInversionSetting = new FeatureSetting("ThemeInversion");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting, Force send env=nightly in Reuters2 URL)@@
	public static final FeatureSetting forceNightlyEnvSetting = new FeatureSetting.ManagedSetting(
			"Force send env=nightly in Reuters2 URL");
	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Allow privacy mode functionality
	/// in the app)@@
	public static final FeatureSetting privacyModeSetting = new FeatureSetting(
			"Allow privacy mode functionality in the app");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Show GFIS attribution)@@
	public static final FeatureSetting gfisAttributionSetting = new FeatureSetting("Show GFIS attribution");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Allow manual order time )@@
	public static final FeatureSetting manualOrderTimeSetting = new FeatureSetting("Allow manual order time ");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Allow lite user )@@
	public static final FeatureSetting allowLiteUserSetting = new FeatureSetting("Allow lite user ");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Lite user)@@
	public static final FeatureSetting liteUserSetting = new FeatureSetting("Lite user");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Allow home page)@@
	public static final FeatureSetting homePageSetting = new FeatureSetting("Allow home page");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Homepage config screen)@@
	public static final FeatureSetting homepageConfigSetting = new FeatureSetting("Homepage config screen");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Show web news details)@@
	public static final FeatureSetting webNewsDetailsSetting = new FeatureSetting.NewsSetting("Show web news details");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Fractional Size Submission)@@
	public static final FeatureSetting fractionalSizeSetting = new FeatureSetting("Fractional Size Submission");
	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Cash QTY mode(Cash QTY))@@
	public static final FeatureSetting cashQtySetting = new FeatureSetting("Cash QTY mode(Cash QTY)");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Simplified Order Entry)@@
	public static final FeatureSetting simplifiedOrderEntrySetting = new FeatureSetting("Simplified Order Entry");
	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Key profile web section in contract details for FUND sec type)@@
	public static final FeatureSetting keyProfileWebSetting = new FeatureSetting(
			"Key profile web section in contract details for FUND sec type");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Enhanced order Preview for Cash Accounts)@@
	public static final FeatureSetting enhancedOrderPreviewSetting = new FeatureSetting(
			"Enhanced order Preview for Cash Accounts");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Tax optimizer webapp)@@
	public static final FeatureSetting taxOptimizerWebappSetting = new FeatureSetting("Tax optimizer webapp");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Post Trade Experience)@@
	public static final FeatureSetting postTradeExperienceSetting = new FeatureSetting("Post Trade Experience");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Exit Strategy tool)@@
	public static final FeatureSetting exitStrategySetting = new FeatureSetting("Exit Strategy tool");

	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Post Trade Experience webapp)@@
	public static final FeatureSetting postTradeWebappSetting = new FeatureSetting.ServerSetting(
			"Post Trade Experience webapp");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Allow logging cookies)@@
	public static final FeatureSetting loggingCookiesSetting = new FeatureSetting.ServerSetting("Allow logging cookies");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Type Ahead Search)@@
	public static final FeatureSetting typeAheadSetting = new FeatureSetting("Type Ahead Search");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Separate SSO service for REST WebApps)@@
	public static final FeatureSetting separateSsoSetting = new FeatureSetting("Separate SSO service for REST WebApps");

	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Allow IServer to report socket drop-time)@@
	public static final FeatureSetting socketDropTimeSetting = new FeatureSetting.ServerSetting(
			"Allow IServer to report socket drop-time");
	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Always warning about sensitive actions)@@
	public static final FeatureSetting sensitiveWarningSetting = new FeatureSetting(
			"Always warning about sensitive actions");

	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Pnl Computation)@@
	public static final FeatureSetting pnlComputationSetting = new FeatureSetting("Pnl Computation");

	/// WITH_FEATURE_TAG(AllowedFeature,
	/// FeatureSetting,Allow client query engine)@@
	public static final FeatureSetting clientQueryEngineSetting = new FeatureSetting("Allow client query engine");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Allow Trail Stop Limit)@@
	public static final FeatureSetting trailStopLimitSetting = new FeatureSetting.TrailSetting("Allow Trail Stop Limit");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Suspended Session Resume Support(Hot Reconnect))@@
	public static final FeatureSetting suspendedSessionResumeSetting = new FeatureSetting.TrailSetting(
			"Suspended Session Resume Support(Hot Reconnect)");

	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,Allow option roll)@@
	public static final FeatureSetting optionRollSetting = new FeatureSetting.ManagedSetting("Allow option roll");
	/// WITH_FEATURE_TAG(AllowedFeature, FeatureSetting,CN Build, true)@@
	public static final FeatureSetting cnBuildSetting = new FeatureSetting("CN Build", true);

	/**
	 * Copy-on-write lets notifyListeners iterate while listeners add or remove themselves, even
	 * from inside onResult.
	 */
	private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Same value as isEnabled. getServerSorting uses it to return null before the first parse.
	 */
	public boolean featuresLoaded() {
		return featuresLoaded;
	}

	/**
	 * setBit returns a new BigInteger, which replaces the field. Unlike parseFeatures, this
	 * neither marks features loaded nor notifies listeners, so a caller that needs listeners to
	 * react must call refresh afterwards.
	 */
	public void setFeature(FeatureBit featureBit) {
		featureBits = featureBits.setBit(featureBit.getBit());
		AppLog.log("Feature " + featureBit.getName() + " is set!" + FeatureBit.describe(featureBits), true);
	}

	/**
	 * Same replacement as setFeature, using clearBit. Clearing a bit that is already clear leaves
	 * the value unchanged but still logs.
	 */
	public void clearFeature(FeatureBit featureBit) {
		featureBits = featureBits.clearBit(featureBit.getBit());
		AppLog.log("Feature " + featureBit.getName() + " is unset!" + FeatureBit.describe(featureBits), true);
	}

	// Accepts a decimal number or an encoded byte string, optionally prefixed with '$'.
	void parseFeatures(String value) {
		// An empty value, as AppLog.isEmpty judges it, clears every bit. The set is still marked
		// loaded and listeners are still told.
		if (AppLog.isEmpty(value)) {
			featureBits = BigInteger.ZERO;
		} else {
			try {
				// The decimal form covers at most a positive long: "5" gives bits 0 and 2
				// (hotBackup and allowHalted). Text that is not a decimal number, or is too large
				// for a long, throws NumberFormatException and goes down the encoded path below.
				featureBits = BigInteger.valueOf(Long.parseLong(value));
			} catch (NumberFormatException e) {
				// A leading '$' is dropped before decoding. A value of just "$" leaves k empty and
				// takes the warning branch.
				String k = value.substring(value.startsWith("$") ? 1 : 0);

				if (AppLog.isNotEmpty(k)) {
					byte[] bytes = ByteCodec.decode(k.getBytes());
					// new BigInteger(byte[]) reads big-endian two's complement, so a first byte
					// with its top bit set would give a negative number. For example, the single
					// byte 0x81 is -127, while 0x00 0x81 is 129, which sets bits 0 and 7.
					if (bytes.length > 0 && bytes[0] < 0) {
						byte[] tmp = new byte[bytes.length + 1]; // prepends a zero byte so the
																	// value stays positive
						System.arraycopy(bytes, 0, tmp, 1, bytes.length);
						bytes = tmp;
					}
					featureBits = new BigInteger(bytes);
				} else {
					AppLog.warn("Unable to parse allowed features. Empty string. Setting to 0");
					featureBits = BigInteger.ZERO;
				}
			}
		}
		AppLog.log("Features are set!" + FeatureBit.describe(featureBits), true);
		// Set only after featureBits holds its final value, so a listener notified next sees the
		// new bits together with loaded = true.
		featuresLoaded = true;

		notifyListeners();
	}

	public void notifyListeners() {
		// Iterates a snapshot, so listeners added or removed during this pass are not affected by
		// it. A listener whose isReady is true is queued on the Dispatcher; the others are called
		// right away on this thread. Queued listeners read featuresLoaded when they run, not when
		// they were queued, so a resetFeatures in between reaches them as false.
		for (final StatusListener listener : listeners) {
			if (listener.isReady()) {
				Dispatcher.submit(() -> notifyListener(listener));
			} else {
				listener.onResult(this, featuresLoaded);
			}
		}
	}

	private void notifyListener(StatusListener listener) {
		listener.onResult(this, featuresLoaded);
	}

	/**
	 * A listener already present (by equals) is not added again, so each listener is called at
	 * most once per notification.
	 */
	public void addListener(StatusListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removing a listener that is not in the list changes nothing.
	 */
	public void removeListener(StatusListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Re-sends the current state to all listeners without touching the bits. This is the way to
	 * publish changes made with setFeature or clearFeature, which do not notify.
	 */
	public void refresh() {
		notifyListeners();
	}

	public boolean isReadOnlyAccess() {
		return hasFeature(readOnlyAccess);
	}

	public boolean isHotBackup() {
		return hasFeature(hotBackup);
	}

	public boolean isAllowHalted() {
		return hasFeature(allowHalted);
	}

	public boolean isAllowStudyConfig() {
		return hasFeature(allowStudyConfig);
	}

	public boolean isAllowAboutLinks() {
		return hasFeature(allowAboutLinks);
	}

	public boolean isTypeAheadEnabled() {
		// The setting receives server bit 78 and its resolve gives the final answer. Each method
		// below that passes hasFeature into a setting follows the same pattern.
		return typeAheadSetting.resolve(hasFeature(allowTypeAhead));
	}

	/** The feature's name in the server's feature list (for the log). */
	public static final String EXIT_STRATEGY = "allowExitStrategy";

	/** The order ticket shows the contract's details (quote) and its child orders. */
	public boolean isContractDetailsAllowed() {
		return true;
	}

	/** The order ticket shows the contract's price panel. */
	public boolean isPricePanelVisible() {
		return true;
	}

	/** The order ticket asks for the post-trade links (only with the post-trade web app). */
	public boolean isPostTradeLinksEnabled() {
		return isPostTradeWebappEnabled() && isPostTradeExperienceEnabled();
	}

	/** The order ticket offers the mid-price help (with the price cap presets of order presets). */
	public boolean isMidPriceHelpEnabled() {
		return isAllowOrderPresets();
	}

	public boolean isExitStrategyEnabled() {
		// The setting receives true rather than a server bit, so featureBits plays no part here.
		return exitStrategySetting.resolve(true);
	}

	public boolean isAllowSocketDropOnInactivity() {
		return hasFeature(allowSocketDropOnInactivity);
	}

	public boolean isAllowMobileTradingAssistant() {
		return hasFeature(allowMobileTradingAssistant);
	}

	/** Snapshots of quotes may be asked for where the data is delayed. */
	public boolean isSnapshotEnabled() {
		return hasFeature(allowAutoDelayed);
	}

	public boolean isAllowNews() {
		return hasFeature(allowNews);
	}

	public boolean isAllowFxPrecision() {
		return hasFeature(allowFxPrecision);
	}

	public boolean isAllowFxPreciseOrders() {
		return hasFeature(allowFxPreciseOrders);
	}

	/** The contracts' unrealized P&L streams (the option chain's expiry tabs show it). */
	public boolean isUplStreamingSupported() {
		return isAllowContractPnl();
	}

	public boolean isAllowContractPnl() {
		return hasFeature(allowContractPnl);
	}

	public boolean isAllowAccountDailyPnl() {
		// True when bit 13 is set. Only when it is clear is the current ClientSession asked
		// whether it is online, and online alone is enough.
		return hasFeature(allowAccountDailyPnl) || ClientSession.getCurrent().isOnline();
	}

	public boolean isAllowCheckMargin() {
		return hasFeature(allowCheckMargin);
	}

	public boolean isAllowPdf() {
		return hasFeature(allowPdf);
	}

	public boolean isAllowRealtimeCharts() {
		return hasFeature(allowRealtimeCharts);
	}

	public boolean isAllowResearch() {
		return hasFeature(allowResearch);
	}

	public boolean isAllowSha1ReadOnly() {
		return hasFeature(allowSha1ReadOnly);
	}

	public boolean isAllowFyi() {
		// A non-null fyiOverride wins over bit 18 in either direction: an override of false hides
		// FYI even when the server sets the bit.
		return fyiOverride == null ? hasFeature(allowFyi) : fyiOverride;
	}

	public static Boolean isFyiOverridden() {
		// Returns the override's value, not whether one exists. Both "no override" and "override
		// false" give false.
		return fyiOverride == null ? false : fyiOverride;
	}

	public static void setFyiOverride(boolean enabled) {
		fyiOverride = enabled;
	}

	public boolean isAllowPartitionPortfolio() {
		// Same precedence as isAllowFyi, with bit 24 as the fallback. Note that
		// isPartitionPortfolioOverridden can itself fill in the override.
		return partitionPortfolioOverride == null ? hasFeature(allowPartitionPortfolio) : partitionPortfolioOverride;
	}

	public boolean isOptionExerciseEnabled() {
		// Needs both the setting's answer for bit 46 and a running Dispatcher. resolve is
		// evaluated first, and its result is dropped when the Dispatcher is not running.
		return optionExerciseSetting.resolve(hasFeature(allowOptionExercise)) && Dispatcher.isRunning();
	}

	public boolean isOptionExerciseDisabled() {
		// Passes bit 68 to its own setting. The result is not combined with
		// isOptionExerciseEnabled.
		return disableOptionExerciseSetting.resolve(hasFeature(disableOptionExercise));
	}

	public boolean isOrderWheelDisabled() {
		return hasFeature(disableOrderWheel);
	}

	public Boolean getServerSorting() {
		// resolve runs even before loading, but the result is discarded then. Returning null lets
		// callers tell "not known yet" apart from false.
		boolean result = serverSortingSetting.resolve(hasFeature(allowServerSorting));
		return featuresLoaded() ? result : null;
	}

	public boolean isAllowRo() {
		return hasFeature(allowRo);
	}

	public boolean isMcScan() {
		return hasFeature(mcScan);
	}

	public boolean isAllowComboPositions() {
		return hasFeature(allowComboPositions);
	}

	public boolean isAllowFa() {
		return hasFeature(allowFa);
	}

	public boolean isAllowCloseAll() {
		// Same precedence as isAllowFyi, through the static closeAllOverride, even though instance
		// methods read and set it.
		return closeAllOverride == null ? hasFeature(allowCloseAll) : closeAllOverride;
	}

	public boolean isCloseAllOverridden() {
		// Like isFyiOverridden, this is true only when the override is set to true.
		return closeAllOverride == null ? false : closeAllOverride;
	}

	public void setCloseAllOverride(boolean enabled) {
		closeAllOverride = enabled;
	}

	public boolean isAllowSevenDaysTrades() {
		return hasFeature(allowSevenDaysTrades);
	}

	public boolean isAllowFuturesDisambiguation() {
		return hasFeature(allowFuturesDisambiguation);
	}

	/** Order screens subscribe their data only once shown (feature flag DEFERRED_SUBSCRIPTION). */
	public boolean isDeferredSubscription() {
		return utils.FeatureFlags.getInstance().isEnabled("DEFERRED_SUBSCRIPTION");
	}

	public boolean isAllowOrderPresets() {
		// A non-null orderPresetsOverride replaces bit 39. isMidPriceHelpEnabled follows this
		// result.
		return orderPresetsOverride == null ? hasFeature(allowOrderPresets) : orderPresetsOverride;
	}

	public boolean isOrderPresetsOverridden() {
		return orderPresetsOverride == null ? false : orderPresetsOverride;
	}

	public void setOrderPresetsOverride(boolean enabled) {
		orderPresetsOverride = enabled;
	}

	public boolean isAllowShowExchanges() {
		return showExchangesOverride == null ? hasFeature(allowShowExchanges) : showExchangesOverride;
	}

	public static boolean isShowExchangesOverridden() {
		return showExchangesOverride == null ? false : showExchangesOverride;
	}

	public static void setShowExchangesOverride(boolean enabled) {
		showExchangesOverride = enabled;
	}

	public boolean isAllowIbBot() {
		return hasFeature(allowIbBot);
	}

	public boolean isAllowAttachToWorkingOrder() {
		// Falls back to bit 45 only while no override exists. setAttachToWorkingOrderOverride is
		// the only writer.
		return attachToWorkingOrderOverride == null ? hasFeature(allowAttachToWorkingOrder)
				: attachToWorkingOrderOverride;
	}

	public boolean isAllowFopChainCombo() {
		return hasFeature(allowFopChainCombo);
	}

	public boolean isAllowBondTrading() {
		return hasFeature(allowBondTrading);
	}

	public boolean isAllowTradingSettings() {
		// Bit 56 alone is not enough; the Dispatcher must also be running at the moment of the
		// call.
		return hasFeature(allowTradingSettings) && Dispatcher.isRunning();
	}

	public boolean isAllowMobileDecisionMaker() {
		return decisionMakerSetting.resolve(hasFeature(allowMobileDecisionMaker));
	}

	public boolean isApplicant() {
		return hasFeature(applicant);
	}

	public boolean isOrdAnyMd() {
		return hasFeature(ordAnyMd);
	}

	public static void setRatingSolicitationOverride(boolean enabled) {
		ratingSolicitationOverride = enabled;
	}

	public static boolean isRatingSolicitationOverridden() {
		return ratingSolicitationOverride == null ? false : ratingSolicitationOverride;
	}

	public boolean isAllowRatingSolicitation() {
		// Same precedence rule as isAllowFyi, with bit 43 as the fallback.
		return ratingSolicitationOverride == null ? hasFeature(allowRatingSolicitation) : ratingSolicitationOverride;
	}

	public boolean isReady() {
		// Reads the static ready flag, so every instance gives the same answer.
		return ready.get();
	}

	public boolean isAllowSearchByCompanyName() {
		// The override can only become true (see enableSearchByCompanyNameOverride). Once it is
		// set, this returns true whatever bit 44 holds.
		return searchByCompanyNameOverride == null ? hasFeature(allowSearchByCompanyName)
				: searchByCompanyNameOverride;
	}

	public boolean isRestricted() {
		return false;
	}

	public boolean isDefaultAllowed() {
		return true;
	}

	public boolean isAllowRepeatableCushionAlerts() {
		return hasFeature(allowRepeatableCushionAlerts);
	}

	public boolean isAllowNightly() {
		return hasFeature(allowNightly);
	}

	public boolean isAllowOnDemandAccountList() {
		return hasFeature(allowOnDemandAccountList);
	}

	public boolean isWebAppComboEnabled() {
		// The setting receives true rather than a server bit, and the result also requires a
		// running Dispatcher.
		return webAppComboSetting.resolve(true) && Dispatcher.isRunning();
	}

	public boolean isIbotShortcutsEnabled() {
		// Uses the setting's built-in default through isEnabledByDefault instead of resolve.
		return ibotShortcutsSetting.isEnabledByDefault();
	}

	public static boolean isPerformanceDetailsEnabled() {
		return performanceDetailsSetting.resolve(true);
	}

	public boolean isAllowMobileTelemetry() {
		return hasFeature(allowMobileTelemetry);
	}

	public boolean isAllowPermissionInfo() {
		return hasFeature(allowPermissionInfo);
	}

	public boolean isAllowTradeLaunchpad() {
		return tradeLaunchpadSetting.resolve(hasFeature(allowTradeLaunchpad));
	}

	public boolean isAllowCalendar() {
		return eventCalendarSetting.resolve(hasFeature(allowCalendar));
	}

	public boolean isEventCalendarEnabled() {
		// Another name for isAllowCalendar; both give the same answer.
		return isAllowCalendar();
	}

	public boolean isAllowCcpWatchlist() {
		return ccpWatchlistsSetting.resolve(hasFeature(allowCcpWatchlist));
	}

	public boolean isIbKeyDebitCardEnabled(boolean enabled, IbKeyAccessor accessor) {
		// IbKeyFeatureSupport first decides support from the given flag and accessor, and the
		// setting then resolves that answer. The two methods below follow the same two steps.
		boolean supported = IbKeyFeatureSupport.isDebitCardSupported(enabled, accessor);
		return ibKeyDebitCardSetting.resolve(supported);
	}

	public boolean isIbKeyDirectDebitEnabled(boolean enabled, IbKeyAccessor accessor) {
		boolean supported = IbKeyFeatureSupport.isDirectDebitSupported(enabled, accessor);
		return ibKeyDirectDebitSetting.resolve(supported);
	}

	public boolean isIbKeyDepositCheckEnabled(boolean enabled, IbKeyAccessor accessor) {
		boolean supported = IbKeyFeatureSupport.isDepositCheckSupported(enabled, accessor);
		return ibKeyDepositCheckSetting.resolve(supported);
	}

	public boolean isAllowAsyncPresets() {
		return hasFeature(allowAsyncPresets);
	}

	public boolean isChartTraderEnabled() {
		// The setting receives false here, unlike most settings in this class, which receive true
		// or a server bit.
		return chartTraderSetting.resolve(false);
	}

	public boolean isStandaloneChartTraderEnabled() {
		// standaloneChartTraderSetting is consulted only after isChartTraderEnabled has returned
		// true.
		return isChartTraderEnabled() && standaloneChartTraderSetting.resolve(true);
	}

	public boolean isPositionContextEnabled() {
		return positionContextSetting.resolve(hasFeature(allowPositionContext));
	}

	public boolean isShowPositionContextEnabled() {
		return showPositionContextSetting.resolve(true);
	}

	public boolean isShowPositionBaseCurrencyEnabled() {
		return showPositionBaseCurrencySetting.resolve(true);
	}

	public boolean isFxConversionAllowed() {
		// Even when the setting allows it, FX conversion is off whenever isCnBuild is true.
		return fxConversionSetting.resolve(hasFeature(allowFxConversion)) && !isCnBuild();
	}

	public static boolean isCnBuild() {
		// Decided only by cnBuildSetting.isEnabledByDefault, with no server bit and no call to
		// resolve.
		return cnBuildSetting.isEnabledByDefault();
	}

	public boolean isCcpScannersEnabled() {
		return ccpScannersSetting.resolve(hasFeature(allowCcpScanners));
	}

	public boolean isReutersContractDetailsEnabled() {
		return reutersContractDetailsSetting.resolve(true);
	}

	/** The refresh and details icons of a quote's header are shown. */
	public boolean showQuoteIcons() {
		return true;
	}

	public boolean isThemeInversionEnabled() {
		return themeInversionSetting.resolve(true);
	}

	public boolean isLiteUser() {
		// Bit 72 goes through liteUserSetting; allowLiteUserSetting is not consulted here.
		return liteUserSetting.resolve(hasFeature(liteUser));
	}

	public boolean isShowWebNewsEnabled() {
		return webNewsDetailsSetting.resolve(hasFeature(showWebNews));
	}

	public boolean isHomepageConfigEnabled() {
		return homepageConfigSetting.resolve(true);
	}

	public boolean isSimplifiedOrderEntryEnabled() {
		return simplifiedOrderEntrySetting.resolve(true);
	}

	public boolean isEnhancedOrderPreviewEnabled() {
		return enhancedOrderPreviewSetting.resolve(true);
	}

	public boolean isPostTradeExperienceEnabled() {
		return postTradeExperienceSetting.resolve(true);
	}

	public boolean isPostTradeWebappEnabled() {
		return postTradeWebappSetting.resolve(true);
	}

	public boolean isAlwaysWarnSensitiveActions() {
		return sensitiveWarningSetting.resolve(hasFeature(alwaysWarn));
	}

	public boolean isHomePageEnabled() {
		return homePageSetting.resolve(true);
	}

	public boolean isKeyProfileWebEnabled() {
		return keyProfileWebSetting.resolve(true);
	}

	public boolean isTaxOptimizerWebappEnabled() {
		return taxOptimizerWebappSetting.resolve(hasFeature(showTaxoptWeb));
	}

	public boolean isSeparateSsoEnabled() {
		return separateSsoSetting.resolve(true);
	}

	public boolean isGfisAttributionEnabled() {
		return gfisAttributionSetting.resolve(hasFeature(showGfisAttribution));
	}

	public boolean isLoggingCookiesEnabled() {
		return loggingCookiesSetting.resolve(true);
	}

	public Boolean getLoggingCookies() {
		// Unlike isLoggingCookiesEnabled, this returns the setting's own override object instead
		// of a resolved boolean.
		return loggingCookiesSetting.getOverride();
	}

	public static boolean isPartitionPortfolioOverridden() {
		// Reading this has a side effect. When no override exists, it stores FALSE, and from then
		// on isAllowPartitionPortfolio returns false whatever bit 24 holds, until
		// setPartitionPortfolioOverride is called.
		if (partitionPortfolioOverride == null) {
			partitionPortfolioOverride = Boolean.FALSE;
		}
		return partitionPortfolioOverride;
	}

	public static void setPartitionPortfolioOverride(boolean enabled) {
		partitionPortfolioOverride = enabled;
	}

	public static void setAttachToWorkingOrderOverride(boolean enabled) {
		attachToWorkingOrderOverride = enabled;
	}

	public static void enableSearchByCompanyNameOverride() {
		// There is no way here to set this back to false. Once it is called,
		// isAllowSearchByCompanyName stays true for every instance.
		searchByCompanyNameOverride = true;
	}

	public boolean hasFeature(FeatureBit feature) {
		// Every bit-based query ends here. A position beyond the received value reads as clear;
		// for example, bit 78 is always clear when the server sent a decimal number.
		return featureBits.testBit(feature.getBit());
	}

	public void resetFeatures() {
		// emptyBits is zero (see the static block), so this clears every bit. featuresLoaded goes
		// back to false, and listeners then receive onResult with false.
		featureBits = emptyBits;
		featuresLoaded = false;
		AppLog.log("Features are reset!", true);
		notifyListeners();
	}

	public boolean isAllowCloud() {
		return hasFeature(allowCloud);
	}

	/**
	 * Orders may be placed: the session is not read-only.
	 */
	public boolean isTradingAllowed() {
		// Depends only on bit 1; no setting or override is involved.
		return !isReadOnlyAccess();
	}

	/**
	 * The authenticator user's cards of the filtered accounts may be seen but not used.
	 */
	public boolean isBarred(String ibKeyUser, AccountFilter filter) {
		// Delegates to the filter; the feature bits play no part. isLimited below works the same
		// way.
		return filter.isBarred(ibKeyUser);
	}

	public boolean isLimited(String ibKeyUser, AccountFilter filter) {
		return filter.isLimited(ibKeyUser);
	}

	/**
	 * The feature set of the session has arrived.
	 */
	public boolean isEnabled() {
		return featuresLoaded;
	}

	/**
	 * Whether the primary connection uses SSL.
	 */
	public boolean doSecureConnect() {
		// Reads the SSL flag of the PRIMARY connection settings on each call, not a feature bit.
		return com.connection.connect.ConnectionSettings.get(com.connection.connect.ConnectionType.PRIMARY).ssl();
	}

}
