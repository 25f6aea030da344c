/*
 * Wraps one private SharedPreferences file in typed getters and setters: generic access by key
 * first, then named settings grouped by screen, each reading a fixed key with its own default and
 * writing through apply. The static instance is set by init and read by the rest of the app, so
 * any use before init fails on the null field; a few static helpers test for that. Several members
 * are aliases of others over the same key, and the two suppression setters work on AppHolder's
 * maps instead of this file.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import atws.shared.app.AppHolder;
import utils.AppLog;

/**
 * The app-wide settings, kept in SharedPreferences. One instance, created at application start.
 */
public class PersistentSettings {

    /**
     * Null until init runs; callers that may run first, such as PushManager and the static SSL
     * helpers below, test it before use.
     */
    public static PersistentSettings instance;

    private final SharedPreferences m_prefs;

    /**
     * Instances made over the same context share one file, because getSharedPreferences returns
     * one shared object per name.
     */
    public PersistentSettings(Context context) {
        m_prefs = context.getSharedPreferences("tws_settings", Context.MODE_PRIVATE);
    }

    /** Loads the settings of the application's context; called when the application is created. */
    public static PersistentSettings init(Context context) {
        // Replaces any earlier instance; holders of the old one still see the same underlying
        // file.
        instance = new PersistentSettings(context);
        return instance;
    }

    // generic access
    public String getString(String key, String def) { return m_prefs.getString(key, def); }
    /**
     * apply updates the in-memory values at once and writes the file in the background, so getters
     * see the new value straight away; a null value removes the key.
     */
    public void putString(String key, String value) { m_prefs.edit().putString(key, value).apply(); }
    public boolean getBoolean(String key, boolean def) { return m_prefs.getBoolean(key, def); }
    public void putBoolean(String key, boolean value) { m_prefs.edit().putBoolean(key, value).apply(); }
    /**
     * A key stored under another type makes SharedPreferences throw ClassCastException instead of
     * returning the default.
     */
    public int getInt(String key, int def) { return m_prefs.getInt(key, def); }
    public void putInt(String key, int value) { m_prefs.edit().putInt(key, value).apply(); }
    public long getLong(String key, long def) { return m_prefs.getLong(key, def); }
    public void putLong(String key, long value) { m_prefs.edit().putLong(key, value).apply(); }
    /**
     * These values sit under a "value." prefix, apart from the named settings' keys; getSavedValue
     * is the same read with a null default.
     */
    public String getValue(String key, String def) { return getString("value." + key, def); }
    public void setValue(String key, String value) { putString("value." + key, value); }
    public String getSavedValue(String key) { return getValue(key, null); }
    /**
     * True even when the stored value equals a getter's default, which tells an explicit choice
     * from the fallback; isSslConfigured relies on this.
     */
    public boolean contains(String key) { return m_prefs.contains(key); }

    // start and crash screen
    public boolean isCrashOnInit() { return getBoolean("CRASH_ON_INIT", false); }
    public void setCrashOnInit(boolean v) { putBoolean("CRASH_ON_INIT", v); }
    public boolean isPdfBuild() { return getBoolean("PDF_BUILD", false); }
    /** Where the crash screen uploads the log; a run or a test points it at the log-upload stand-in. */
    public String getLogUploadUrl() { return getString("LOG_UPLOAD_URL", null); }
    /**
     * Null removes the key, so getLogUploadUrl returns null again.
     */
    public void setLogUploadUrl(String v) { putString("LOG_UPLOAD_URL", v); }
    public void setStartLoginFromWelcome(boolean v) { putBoolean("START_LOGIN_FROM_WELCOME", v); }

    // device and version overrides
    public String getAppVersionOverride() { return getString("APP_VERSION_OVERRIDE", null); }
    /**
     * Each override reads null until a value is stored; the other override getters in this group
     * behave the same way.
     */
    public String getModelOverride() { return getString("MODEL_OVERRIDE", null); }
    public String getManufacturerOverride() { return getString("MANUFACTURER_OVERRIDE", null); }
    public String getOsVersionOverride() { return getString("OS_VERSION_OVERRIDE", null); }
    public boolean isSimulatorForced() { return getBoolean("DEV_BUILD", false); }
    public String getWebViewVersion() { return getString("WEB_VIEW_VERSION", null); }
    /**
     * Falls back to a fixed version string when nothing is stored.
     */
    public String getBuildVersion() { return getString("BUILD_VERSION", "8.4.251"); }
    public String getWifiMac() { return getString("WIFI_MAC", null); }
    public void setWifiMac(String v) { putString("WIFI_MAC", v); }
    public String getUid() { return getString("UID", null); }
    public void setUid(String v) { putString("UID", v); }
    /**
     * True only for a stored tag that AppLog.isNotEmpty accepts.
     */
    public boolean hasLoginTag() { return AppLog.isNotEmpty(getLoginTag()); }
    public String getLoginTag() { return getString("LOGIN_TAG", null); }
    public String getEnvSetting() { return getString("ENV_SETTING", ""); }
    /**
     * Defaults to true, while most switches in this group default to false.
     */
    public boolean isProdAllowed() { return getBoolean("PROD_ALLOWED", true); }
    public String homepageUrl() { return getString("HOMEPAGE_URL", null); }
    public String getWebAppBaseUrl() { return getString("WEB_APP_BASE_URL", null); }
    public void setRestApiEndpoint(String v) { putString("REST_API_ENDPOINT", v); }
    public String getSsoCache() { return getString("SSO_CACHE", null); }
    public void setSsoCache(String v) { putString("SSO_CACHE", v); }
    public boolean isWebViewFailureSimulated() { return getBoolean("WEB_VIEW_FAILURE_SIMULATED", false); }
    public boolean isDebugMenuEnabled() { return getBoolean("DEBUG_MENU", false); }
    public boolean isLogEnabled() { return getBoolean("LOG_ENABLED", false); }
    public boolean isFifthClickEnabled() { return getBoolean("FIFTH_CLICK", true); }

    // login
    public String getSavedUsername() { return getString("SAVED_USERNAME", null); }
    public void setSavedUsername(String v) { putString("SAVED_USERNAME", v); }
    /**
     * Remember-me, Save Username and Remember Password are three separate keys; setting one leaves
     * the other two as they are.
     */
    public boolean isRememberMe() { return getBoolean("REMEMBER_ME", false); }
    public void setRememberMe(boolean v) { putBoolean("REMEMBER_ME", v); }
    /** The settings' Save Username. */
    public boolean isRememberUser() { return getBoolean("SAVE_USERNAME", true); }
    public boolean isRememberPassword() { return getBoolean("REMEMBER_PASSWORD", false); }
    public void setRememberPassword(boolean v) { putBoolean("REMEMBER_PASSWORD", v); }
    public boolean isRememberMeDialogShown() { return getBoolean("REMEMBER_ME_DIALOG_SHOWN", false); }
    public void setRememberMeDialogShown(boolean v) { putBoolean("REMEMBER_ME_DIALOG_SHOWN", v); }
    /**
     * Defaults to 0, which LoginModeHelper reads as USERNAME.
     */
    public int getLoginMode() { return getInt("LOGIN_MODE", 0); }
    public boolean isPaidLogin() { return getBoolean("PAID_LOGIN", false); }
    public boolean isAutoLoginEnabled() { return getBoolean("AUTO_LOGIN", false); }
    public boolean isDemoSessionActive() { return getBoolean("DEMO_SESSION_ACTIVE", false); }
    public String getUserTokens() { return getString("USER_TOKENS", null); }
    public void setUserTokens(String v) { putString("USER_TOKENS", v); }
    public boolean isFreeTrialPromptShown() { return getBoolean("FREE_TRIAL_PROMPT_SHOWN", false); }
    public void setFreeTrialPromptShown(boolean v) { putBoolean("FREE_TRIAL_PROMPT_SHOWN", v); }
    public boolean isIbkrIconEnabled() { return getBoolean("LOGO_ICON", false); }
    public boolean isTwoFactorRequired() { return getBoolean("TWO_FACTOR_REQUIRED", false); }
    public void setTwoFactorRequired(boolean v) { putBoolean("TWO_FACTOR_REQUIRED", v); }
    public boolean consentGiven() { return getBoolean("CONSENT_GIVEN", false); }
    public boolean loggedInOnce() { return getBoolean("LOGGED_IN_ONCE", false); }
    public void setLoggedInOnce(boolean v) { putBoolean("LOGGED_IN_ONCE", v); }
    /**
     * Reads 0 until a value is stored; setLastDailyCheck writes the same long key.
     */
    public long lastDailyCheck() { return getLong("LAST_DAILY_CHECK", 0); }
    public void setLastDailyCheck(long v) { putLong("LAST_DAILY_CHECK", v); }
    public int bingoAccessCount() { return getInt("BINGO_ACCESS_COUNT", 0); }
    public void setBingoAccessCount(int v) { putInt("BINGO_ACCESS_COUNT", v); }
    public boolean isSdsaLandingEnabled() { return getBoolean("SDSA_LANDING", true); }
    public String getAccountType() { return getString("ACCOUNT_TYPE", null); }
    public String email() { return getString("EMAIL", null); }
    public String getLegendsJson() { return getString("LEGENDS_JSON", null); }
    public String getTransmitOrder() { return getString("TRANSMIT_ORDER", null); }

    // SSL: per-host choices, and a global switch
    public boolean isSslEnabled(String farm) { return getBoolean("SSL." + farm, isSslSwitchOn()); }
    private boolean isSslSwitchOn() { return getBoolean("USE_SSL", false); }
    /**
     * Writes only the global switch, so stored per-farm keys keep overriding it; setUseSsl makes
     * the same call.
     */
    public void setSslEnabled(boolean v) { putBoolean("USE_SSL", v); }
    public void setUseSsl(boolean v) { setSslEnabled(v); }
    public void setAllowNonSsl(boolean v) { putBoolean("ALLOW_NON_SSL", v); }
    /**
     * True when non-SSL is not allowed, which is the default; otherwise true only for hosts with
     * SSL on, so ALLOW_NON_SSL true with SSL off for the host gives false.
     */
    public boolean isSslAllowed(String host) { return !getBoolean("ALLOW_NON_SSL", false) || isSslEnabled(host); }
    /** Whether the connection to the host uses SSL. */
    public boolean securityFor(String host) { return isSslEnabled(host); }
    /**
     * Uses contains to tell a stored per-farm choice from the global fallback; false before init.
     */
    public static boolean isSslConfigured(String farm) { return instance != null && instance.contains("SSL." + farm); }
    /**
     * False before init, so an unloaded store never reports SSL as off.
     */
    public static boolean isSslDisabledFor(String host) { return instance != null && !instance.isSslEnabled(host); }
    public static String expressLoginKey() { return "EXPRESS_LOGIN"; }

    // appearance and language
    public boolean isPrivacyMode() { return getBoolean("PRIVACY_MODE", false); }
    public void setPrivacyMode(boolean v) { putBoolean("PRIVACY_MODE", v); }
    public boolean isPrivacyModeEnabled() { return isPrivacyMode(); }
    public boolean isPrivacyModeWarningDue() { return getBoolean("PRIVACY_MODE_WARNING_DUE", false); }
    /**
     * The theme is a string code, "0" by default, and isDarkThemeSelected matches "1";
     * getThemeSetting and setThemeSetting are aliases on the same key.
     */
    public String getTheme() { return getString("THEME", "0"); }
    public void setTheme(String v) { putString("THEME", v); }
    public String getThemeSetting() { return getTheme(); }
    public void setThemeSetting(String v) { setTheme(v); }
    public boolean isDarkThemeSelected() { return "1".equals(getTheme()); }
    public int themeTitleId() { return getInt("THEME_TITLE_ID", 0); }
    /**
     * Defaults to "*" when no language is stored; setLanguage writes the same key.
     */
    public String getUserLanguage() { return getString("USER_LANGUAGE", "*"); }
    public void setUserLanguage(String v) { putString("USER_LANGUAGE", v); }
    public void setLanguage(String v) { setUserLanguage(v); }
    public boolean isLanguageEnabled() { return getBoolean("LANGUAGE_ENABLED", true); }
    public boolean languageSelectionEnabled() { return isLanguageEnabled(); }
    /** Up red, down green: the settings' Tick Colors. */
    public boolean useTraditionalChineseColors() { return isInverseTickColor(); }
    public boolean isInverseTickColor() { return getTickColorSchema() == TickColorSchema.INVERSE; }
    public TickColorSchema getTickColorSchema() {
        // An absent or unrecognised stored value falls back to REGULAR, so isInverseTickColor
        // reads false until INVERSE is stored.
        TickColorSchema s = TickColorSchema.fromValue(getString("TICK_COLOR_SCHEMA", null));
        return s != null ? s : TickColorSchema.REGULAR;
    }
    /**
     * Stores the schema's getValue string, the form that fromValue reads back; a null schema
     * throws NullPointerException.
     */
    public void setTickColorSchema(TickColorSchema v) { putString("TICK_COLOR_SCHEMA", v.getValue()); }
    public boolean isTooltipsEnabled() { return getBoolean("TOOLTIPS", true); }
    public boolean isAnimationDisabled() { return getBoolean("ANIMATION_DISABLED", false); }
    public boolean isNavMenuEnabled() { return getBoolean("NAV_MENU", true); }
    public boolean isNavMenuHintShown() { return getBoolean("NAV_MENU_HINT_SHOWN", false); }
    public void setNavMenuHintShown(boolean v) { putBoolean("NAV_MENU_HINT_SHOWN", v); }
    public boolean isShowMenuOnBack() { return getBoolean("SHOW_MENU_ON_BACK", false); }
    public void setShowMenuOnBack(boolean v) { putBoolean("SHOW_MENU_ON_BACK", v); }
    /** false: the dialogs and messages the user chose not to see again show again (AppHolder keeps and stores them). */
    public void setDialogsSuppressed(boolean v) { if (!v) { AppHolder.instance().getSuppressedMap().clear(); AppHolder.instance().persist(); } }
    /**
     * Works like setDialogsSuppressed but on the dismissed map; clearing comes before persist so
     * that the emptied map is what gets stored.
     */
    public void setMessagesSuppressed(boolean v) { if (!v) { AppHolder.instance().getDismissedMap().clear(); AppHolder.instance().persist(); } }
    public int getHintCount() { return getInt("HINT_COUNT", 0); }

    // authenticator
    public boolean isIbKeyEnabled() { return getBoolean("IBKEY_ENABLED", true); }
    public void ibKeyActivationPending(boolean v) { putBoolean("IBKEY_ACTIVATION_PENDING", v); }
    /**
     * The getter and setter share a name and differ only by arguments; both use the same key,
     * which defaults to false.
     */
    public boolean ibKeyRecoveryDismissed() { return getBoolean("IBKEY_RECOVERY_DISMISSED", false); }
    public void ibKeyRecoveryDismissed(boolean v) { putBoolean("IBKEY_RECOVERY_DISMISSED", v); }
    public boolean ibKeyUuidRecoveryDismissed() { return getBoolean("IBKEY_UUID_RECOVERY_DISMISSED", false); }
    public void ibKeyUuidRecoveryDismissed(boolean v) { putBoolean("IBKEY_UUID_RECOVERY_DISMISSED", v); }
    /** The account preselected for check deposits. */
    public String getDepositSettings() { return getString("DEPOSIT_ACCOUNT", null); }
    /**
     * Stores the account id under DEPOSIT_ACCOUNT; null removes it, so getDepositSettings returns
     * null again.
     */
    public void setDepositSettings(String accountId) { putString("DEPOSIT_ACCOUNT", accountId); }

    // trading screens
    public int getActiveTab() { return getInt("ACTIVE_TAB", 0); }
    public void setActiveTab(int v) { putInt("ACTIVE_TAB", v); }
    public int getLastTab() { return getInt("LAST_TAB", 0); }
    public void setLastTab(int v) { putInt("LAST_TAB", v); }
    /** The settings' Trade Launchpad (the screens' trade button). */
    public boolean isTradeLaunchpadEnabled() { return getBoolean("SHOW_TRADE_LAUNCHPAD", true); }
    /**
     * Alias of isTradeLaunchpadEnabled; setTradeLaunchpadShown writes the key that both of them
     * read.
     */
    public boolean isTradeLaunchpadShown() { return isTradeLaunchpadEnabled(); }
    public void setTradeLaunchpadShown(boolean v) { putBoolean("SHOW_TRADE_LAUNCHPAD", v); }
    public boolean isFxPortfolio() { return getBoolean("FX_PORTFOLIO", false); }
    public void setFxPortfolio(boolean v) { putBoolean("FX_PORTFOLIO", v); }
    public int getFxMode() { return getInt("FX_MODE", 0); }
    public void setFxMode(int v) { putInt("FX_MODE", v); }
    public boolean isFxPrecisionEnabled() { return getBoolean("FX_PRECISION", false); }
    public boolean isFxPreciseOrdersEnabled() { return getBoolean("FX_PRECISE_ORDERS", false); }
    /**
     * The column and display switches in this group default to false, except the account data and
     * alerts switches, which start on.
     */
    public boolean isShowPositionValueInBaseCurrency() { return getBoolean("POSITION_VALUE_IN_BASE", false); }
    public boolean isShowDeltaTheta() { return getBoolean("SHOW_DELTA_THETA", false); }
    public void setShowDeltaTheta(boolean v) { putBoolean("SHOW_DELTA_THETA", v); }
    public boolean isShowAccountData() { return getBoolean("SHOW_ACCOUNT_DATA", true); }
    public void setShowAccountData(boolean v) { putBoolean("SHOW_ACCOUNT_DATA", v); }
    public boolean isComboPositionsEnabled() { return getBoolean("COMBO_POSITIONS", false); }
    public boolean isTotalRowHidden() { return getBoolean("TOTAL_ROW_HIDDEN", false); }
    public boolean isShowAlerts() { return getBoolean("SHOW_ALERTS", true); }
    public boolean isShowAdvancedColumns() { return getBoolean("ADVANCED_COLUMNS", false); }
    public boolean isShowExtendedColumns() { return getBoolean("EXTENDED_COLUMNS", false); }
    public boolean isShowAllSwitchInfo() { return getBoolean("ALL_SWITCH_INFO", false); }

    // charts
    public String getBarSizeKey() { return getString("BAR_SIZE_KEY", null); }
    public void setBarSizeKey(String v) { putString("BAR_SIZE_KEY", v); }
    public void setSavedBarSize(String v) { putString("SAVED_BAR_SIZE", v); }
    public String getPeriodKey() { return getString("PERIOD_KEY", null); }
    public void setPeriodKey(String v) { putString("PERIOD_KEY", v); }
    public String getChartTypeKey() { return getString("CHART_TYPE_KEY", null); }
    public void setChartTypeKey(String v) { putString("CHART_TYPE_KEY", v); }
    public String getPeriodChanger() { return getString("PERIOD_CHANGER", null); }
    public void setPeriodChanger(String v) { putString("PERIOD_CHANGER", v); }
    public void setSubscriptionSource(String v) { putString("SUBSCRIPTION_SOURCE", v); }
    public String getPartialPeriod() { return getString("PARTIAL_PERIOD", null); }
    public void setPartialPeriod(String v) { putString("PARTIAL_PERIOD", v); }
    public String getUserPeriod() { return getString("USER_PERIOD", null); }
    /**
     * Writes USER_PERIOD, the key that getUserPeriod reads, even though the names differ.
     */
    public void setSelectedPeriod(String v) { putString("USER_PERIOD", v); }
    public boolean rememberStudyPeriod() { return getBoolean("REMEMBER_STUDY_PERIOD", false); }
    public void setStudyKeyPrimary(String v) { putString("STUDY_KEY_PRIMARY", v); }
    public void setStudyKeySecondary(String v) { putString("STUDY_KEY_SECONDARY", v); }
    public boolean isStudyListEnabled() { return getBoolean("STUDY_LIST", false); }
    /**
     * On by default, unlike the indicators and study list switches.
     */
    public boolean isShowVolume() { return getBoolean("SHOW_VOLUME", true); }
    public boolean isShowIndicators() { return getBoolean("SHOW_INDICATORS", false); }
    public void setShowIndicators(boolean v) { putBoolean("SHOW_INDICATORS", v); }
    public void setStudyListEnabled(boolean v) { putBoolean("STUDY_LIST", v); }
    /**
     * The study list is one stored string under CHART_STUDY_LIST; its format is left to the
     * callers.
     */
    public String getChartStudies() { return getString("CHART_STUDY_LIST", null); }
    public void setChartStudies(String v) { putString("CHART_STUDY_LIST", v); }
    public boolean isAutoParabola() { return getBoolean("AUTO_PARABOLA", false); }

    // other screens
    public int contractDetailsOpenCount() { return getInt("CONTRACT_DETAILS_OPEN_COUNT", 0); }
    /**
     * Counter stored as an int, 0 until the first write.
     */
    public void setContractDetailsOpenCount(int v) { putInt("CONTRACT_DETAILS_OPEN_COUNT", v); }
    public String customWebAppUrl() { return getString("CUSTOM_WEB_APP_URL", null); }
    public String fundamentalsCustomUrl() { return getString("FUNDAMENTALS_CUSTOM_URL", null); }
    public String getConverterBarSize() { return getString("CONVERTER_BAR_SIZE", null); }
    public void setConverterBarSize(String v) { putString("CONVERTER_BAR_SIZE", v); }
    public String getDefaultBarSize() { return getString("DEFAULT_BAR_SIZE", null); }
    /**
     * Alias of email(), reading the same EMAIL key.
     */
    public String getEmail() { return email(); }
    /**
     * Chart display switches: persistence and studies default on, while the session and size
     * switches default off.
     */
    public boolean isChartPersistenceEnabled() { return getBoolean("CHART_PERSISTENCE", true); }
    public boolean isCurrentSessionChart() { return getBoolean("CURRENT_SESSION_CHART", false); }
    public boolean showAllSessions() { return getBoolean("ALL_SESSIONS_CHART", false); }
    public boolean showChartStudies() { return getBoolean("CHART_STUDIES", true); }
    public boolean largerChart() { return getBoolean("LARGER_CHART", false); }
    public boolean isDebugConfig() { return getBoolean("DEBUG_CONFIG", false); }
    public boolean isInitialMtaCreated() { return getBoolean("INITIAL_MTA_CREATED", false); }
    public void setInitialMtaCreated(boolean v) { putBoolean("INITIAL_MTA_CREATED", v); }
    public boolean isInvertedDirection() { return getBoolean("INVERTED_DIRECTION", false); }
    /**
     * Defaults to true, so the order status screen stays on until it is turned off.
     */
    public boolean isPostOrderStatus() { return getBoolean("POST_ORDER_STATUS_SCREEN", true); }
    public void setPostOrderStatus(boolean v) { putBoolean("POST_ORDER_STATUS_SCREEN", v); }
    public void setPostTradeExperienceEnabled(boolean v) { putBoolean("POST_TRADE_EXPERIENCE", v); }
    public boolean isShowAskIbot() { return getBoolean("SHOW_ASK_IBOT", false); }
    public void setShowAskIbot(boolean v) { putBoolean("SHOW_ASK_IBOT", v); }
    public boolean isSimpleTransmit() { return getBoolean("SIMPLE_TRANSMIT", false); }
    public void setSimpleTransmit(boolean v) { putBoolean("SIMPLE_TRANSMIT", v); }
    public boolean partitionPnlMode() { return getBoolean("PARTITION_PNL_MODE", false); }
    /**
     * Null until a farm is stored.
     */
    public String pushServiceFarm() { return getString("IB_PUSH_SERVICE_FARM", null); }
    public boolean sellButtonFirst() { return getBoolean("SELL_BUTTON_FIRST", false); }
    public boolean showCompanyName() { return getBoolean("SHOW_COMPANY_NAME", false); }
}
