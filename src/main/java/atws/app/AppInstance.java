package atws.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import marketdata.DataItem;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageConstants;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;
import model.PromptMessage;
import utils.AppLog;

import app.control.AllowedFeatures;
import app.control.Control;
import app.orders.SettingsSync;
import atws.activity.account.AccountActivity;
import atws.activity.base.MktAvailabilityListActivity;
import atws.activity.homepage.HomepageActivity;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.fyi.NotificationActivity;
import atws.shared.fyi.NotificationMode;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.links.WebViewActivity;
import atws.activity.webdrv.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.shared.activity.base.MarketDataHost;
import atws.shared.activity.watchlist.FutureRollDialogs;
import atws.shared.activity.links.SsoLinks;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.activity.watchlist.WatchlistState;
import atws.shared.analytics.AnalyticsTracker;
import atws.shared.app.AccountInfo;
import atws.shared.app.AutoLogout;
import atws.shared.app.AppHolder;
import atws.shared.app.AppSetup;
import atws.shared.app.ConnectionWrapper;
import atws.shared.app.DeviceInfo;
import atws.shared.app.LocaleNumberFormat;
import atws.shared.app.NotificationsLegend;
import atws.shared.app.UserSettings;
import atws.shared.app.WorkerThread;
import atws.shared.auth.token.TokenAuthDialog;
import atws.shared.bulletins.BulletinsHandler;
import atws.shared.fyi.FyiController;
import atws.shared.ibpush.client.PushClient;
import atws.shared.persistent.PersistentSettings;
import atws.shared.sso.SsoAuthenticator;
import callback.ActivityCallback;
import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.TokenType;
import com.connection.connect.ConnectionSettings;
import com.connection.connect.ConnectionType;
import callback.ResponseCallback;
import credentials.LoginCredentials;
import login.params.LoginParameters;

/**
 * The app: made with the Application (the AppHolder of the process), initialized by the launcher. Holds the login
 * in progress (credentials, connection type), the login subscription that drives it, and answers the questions
 * the screens ask about the app and the session.
 */
public class AppInstance extends AppHolder {

    private boolean m_initialized;
    private LoginSubscription m_loginSubscription;
    private LoginCredentials m_credentials;
    private ConnectionType m_connectionType;
    private String m_upgradeUrl;
    private Bitmap m_logo;
    private Throwable m_lastError;
    private boolean m_loginInProgress;
    private final Set<String> m_features = new HashSet<>();
    private final AnalyticsTracker m_analytics = new AnalyticsTracker();

    AppInstance(Application application) {
        super(application);
        Control.getInstance().registerHandler(MessageConstants.MD_AVAILABILITY, this::onDataAvailability);
        Control.getInstance().registerHandler(MessageConstants.FUTURES_ROLL, message -> AccountInfo.runOnUiThread(() -> FutureRollDialogs.onPrompt(
                getCurrentActivity(), new PromptMessage(FieldKeys.TITLE.get(message), FieldKeys.MESSAGE.get(message)))));
    }

    public static AppInstance instance() {
        return (AppInstance) AppHolder.instance();
    }

    /**
     * Initializes the app once per process: number formats, device info, the worker thread, the platform's
     * UI service, the connection factory, and the login subscription. With the CRASH_ON_INIT setting on, fails
     * on purpose, so the crash report can be tried.
     */
    public static void initialize() {
        AppInstance app = instance();
        if (app.m_initialized) {
            return;
        }
        if (PersistentSettings.instance.isCrashOnInit()) {
            throw new IllegalStateException("Simulated crash on init (setting CRASH_ON_INIT)");
        }
        AppSetup.initialize();
        LocaleNumberFormat.install();
        DeviceInfo.init(app.getApplication());
        WorkerThread.start();
        UiThread.create(AccountInfo.Instantiator.TwsApp);
        try {
            DeviceInfo.logStartupInfo();
        } catch (RuntimeException e) {
            AppLog.err("Startup info not logged", e);
        }
        ConnectionWrapper.install();
        app.m_loginSubscription = new LoginSubscription(app);
        app.m_loginSubscription.initStates();
        // the device gets its pushed messages (the authenticator's too) from the start, without a login
        PushClient.instance().registerIfEnabled();
        app.m_initialized = true;
        AppLog.log("AppInstance initialized", true);
    }

    public boolean isInitialized() {
        return m_initialized;
    }

    /** The platform was shut down (a crash, the user's exit): a launcher started in this process initializes it again. */
    public static void onShutdown() {
        UiThread.clear();
        instance().m_initialized = false;
    }

    /** The app comes to the foreground: auto logout's background timers stop. */
    @Override protected void onForeground() {
        UiThread ui = UiThread.instance();
        if (m_initialized && ui != null) {
            AutoLogoutReceiver.setPendingInvoice(null);
            ui.loginHandler().onStopped();
        }
    }

    /** The app goes to the background: auto logout starts its timers. */
    @Override protected void onBackground() {
        UiThread ui = UiThread.instance();
        if (m_initialized && ui != null) {
            ui.loginHandler().onBackground();
            ui.loginHandler().startBackground();
            if (isLoggedIn()) {
                AutoLogoutReceiver.schedule();
            }
        }
    }

    public LoginSubscription getLoginSubscription() {
        return m_loginSubscription;
    }

    /** Forgets the login in progress (its states and its login manager), as after a logout. */
    public void resetLoginManager() {
        if (m_loginSubscription != null) {
            m_loginSubscription.initStates();
        }
    }

    // login and session

    /** Starts a login (or a reconnect with the stored credentials) over a connection of the type. */
    public void connect(LoginCredentials credentials, ConnectionType type) {
        m_credentials = credentials;
        m_connectionType = type;
        m_lastError = null;
        if (m_loginSubscription != null) {
            m_loginSubscription.setConnectingProgress(false, false, credentials.isReadOnly());
        }
        Control.getInstance().connect(type, credentials, m_loginSubscription);
    }

    @Override public void login(LoginCredentials credentials) {
        if (m_loginSubscription != null) {
            m_loginSubscription.setCredentials(credentials);
        } else {
            connect(credentials, ConnectionType.PRIMARY);
        }
    }

    public void reconnect() {
        if (m_loginSubscription != null) {
            m_loginSubscription.setConnectingProgress(false, true);
        }
        Control.getInstance().reconnect("user reconnect", false);
    }

    public ConnectionSettings connectionSettings(ConnectionType type) {
        return ConnectionSettings.get(type);
    }

    public String getServerUrl() {
        ConnectionSettings s = connectionSettings(m_connectionType != null ? m_connectionType : ConnectionType.PRIMARY);
        return "https://" + s.host() + ":" + s.port();
    }

    public boolean isLoggedIn() {
        return Control.getInstance().isLoggedIn();
    }

    /** The navigation menu (drawer) is there once logged in. */
    public boolean isNavMenuAvailable() {
        return isLoggedIn();
    }

    public boolean isAppActive() {
        return !isInBackground();
    }

    public LoginCredentials getCredentials() {
        return m_credentials;
    }

    public String getUsername() {
        return m_credentials != null ? m_credentials.getUsername() : null;
    }

    public String getLoginName() {
        return getUsername();
    }

    @Override public String getUserName() {
        return getUsername();
    }

    /** The stored session tokens the login may answer token challenges with. */
    public AuthHandler authProcessors() {
        return AuthHandler.stored();
    }

    /** A user of the free demo. */
    public boolean isFreeUser() {
        return Control.isDemoMode();
    }

    public boolean showPartitionDailyPnl() {
        AllowedFeatures features = Control.getInstance().getReadOnlyState();
        return features.isAllowPartitionPortfolio() && features.isAllowAccountDailyPnl();
    }

    /** Research reports from the web, where research and web news are allowed. */
    public boolean webResearchAllowed() {
        AllowedFeatures features = Control.getInstance().getReadOnlyState();
        return features.isAllowResearch() && features.isShowWebNewsEnabled();
    }

    public boolean isReadOnlyLogin() {
        return m_credentials != null && m_credentials.isReadOnly();
    }

    public boolean isFullAuth() {
        return !isReadOnlyLogin();
    }

    public boolean isSimulatedTrading() {
        return m_credentials != null && m_credentials.isPaperTrading();
    }

    public boolean isLiveLogin() {
        return m_credentials != null && !m_credentials.isPaperTrading() && m_credentials != LoginCredentials.DEMO;
    }

    public boolean isPdfLogin() {
        return Control.isPdfBuild();
    }

    public boolean isTokenLogin() {
        return m_credentials != null && m_credentials.getAuthHandler() != null;
    }

    public boolean isIbKeyOnly() {
        return PersistentSettings.instance.isTwoFactorRequired();
    }

    public boolean isSecureLoginEnabled() {
        return m_credentials != null && PersistentSettings.instance.isSslEnabled(m_credentials.getHost());
    }

    public boolean isChallengeEnabled() {
        return true;
    }

    public TokenType getTokenType() {
        return isTokenLogin() ? TokenType.PERM_TOKEN : TokenType.NONE;
    }

    public void onLoginStarted() {
        m_loginInProgress = true;
    }

    public void onLoginCompleted() {
        m_loginInProgress = false;
        AccountInfo.setCurrentUser(getUsername());
        AutoLogout.reset();
        // Save Username: the next login form shows the user (LoginActivity.initUsername)
        PersistentSettings.instance.setSavedUsername(PersistentSettings.instance.isRememberUser() ? getUsername() : null);
        // the synced settings (the Configuration's) are the user's own: the server's copy is stored on the device
        SettingsSync.load();
    }

    public boolean isLoginInProgress() {
        return m_loginInProgress;
    }

    /** The server sent the client to another host: the progress tells it while Control logs in there with the same credentials. */
    public void redirect(String hostPort) {
        if (m_loginSubscription != null) {
            m_loginSubscription.setConnectingProgress(true, false);
        }
    }

    /** After login, the navigation menu's screen opens; nothing needs preparing before it. */
    public void prepareNavigation() {
        AppLog.log("AppInstance.prepareNavigation()", true);
    }

    /** Whether a deep link passed to the launcher should open once logged in. */
    public boolean shouldOpenDestination() {
        Activity a = getCurrentActivity();
        return a != null && a.getIntent() != null && a.getIntent().getData() != null;
    }

    public void showAuthDialog(TokenAuthDialog dialog) {
        AccountInfo.runOnUiThread(dialog::show);
    }

    /** The session's services start with the user's own storage (its watchlists are synced next). */
    public void startSessionServices() {
        AppLog.log("session services started", true);
        AccountInfo.setCurrentUser(getUsername());
        getSession().setNotificationsLegend(new NotificationsLegend(bulletinsHandler(), null));
        bulletinsHandler().request();
        FyiController.instance().request();
        SsoLinks.loadSsoLinks();
        PushClient.instance().registerIfEnabled();
    }

    /** The push service's client of this device. */
    public PushClient pushClient() {
        return PushClient.instance();
    }

    public void stopSessionServices() {
        AppLog.log("session services stopped", true);
        TableStateManager.export(false, null); // the user's pages are stored while she is the current user (a server's logout)
        AccountInfo.setCurrentUser(null);
        if (m_loginSubscription != null) {
            m_loginSubscription.getBulletinsHandler().clear();
            FyiController.instance().clear();
            m_loginSubscription.resetLoginFlow(true);
        }
    }

    /** The features the server allows the session, as its login response lists them (comma separated). */
    public void setFeatures(String features) {
        m_features.clear();
        if (features != null) {
            for (String f : features.split(",")) {
                if (!f.trim().isEmpty()) {
                    m_features.add(f.trim());
                }
            }
        }
    }

    public boolean hasFeature(String feature) {
        return m_features.contains(feature);
    }

    public void setUpgradeUrl(String url) {
        m_upgradeUrl = url;
    }

    public String getUpgradeUrl() {
        return m_upgradeUrl;
    }

    public Bitmap getUpgradeIcon() {
        return m_upgradeUrl != null ? m_logo : null;
    }

    public void setLogo(Bitmap logo) {
        m_logo = logo;
    }

    public void startUpgrade() {
        if (AppLog.isNotEmpty(m_upgradeUrl)) {
            openUrl(m_upgradeUrl, false);
        }
    }

    @Override public Throwable getLastError() {
        return m_lastError;
    }

    // what the session allows

    public boolean isAlertsAllowed() { return hasFeature("ALERTS"); }
    public boolean isTradingAssistantAllowed() { return hasFeature("TRADING_ASSISTANT"); }
    public boolean isMarketDataAvailabilityEnabled() { return hasFeature("MD_AVAILABILITY"); }
    public boolean isManageAccountEnabled() { return hasFeature("MANAGE_ACCOUNT"); }
    public boolean isCcpAvailable() { return hasFeature("CCP"); }
    public boolean hasServerColumns() { return hasFeature("SERVER_COLUMNS"); }
    public boolean supportsPnlIncludeOpenPosition() { return hasFeature("PNL_OPEN_POSITION"); }
    public boolean hidesEmail() { return hasFeature("HIDE_EMAIL"); }
    public boolean hidesExpressLogin() { return hasFeature("HIDE_EXPRESS_LOGIN"); }
    public boolean allowsSaveUsername() { return !hasFeature("NO_SAVE_USERNAME"); }
    @Override public boolean isReadOnlyAccessAllowed() { return hasFeature("READ_ONLY_ACCESS"); }

    /** Asks the server again which market data is available, as the quotes screen shows it. */
    public void refreshAvailability() {
        AppLog.log("market data availability refresh requested", true);
        if (isMarketDataAvailabilityEnabled() && Control.getInstance().isLoggedIn()) {
            Control.getInstance().sendMessage(new MessageRequest(MessageConstants.MD_AVAILABILITY), new ResponseCallback() {
                @Override
                protected void onResponse(FeatureUpdateMessage message) {
                    onDataAvailability(message);
                }
            });
        }
    }

    /**
     * Notices of contracts whose market data is not available live (their exchange and the kind of
     * data offered instead): the current screen asks the user about those not decided yet.
     */
    private void onDataAvailability(FeatureUpdateMessage message) {
        for (final MessageBlock notice : MessageParser.parse(FieldKeys.CONID_EX.getKey(), message.getBody())) {
            final String exchange = notice.getString(FieldKeys.EXCHANGE.getKey());
            final String type = notice.getString(FieldKeys.SOURCE.getKey());
            if (hasDataAvailability(type, exchange)) {
                continue;
            }
            AccountInfo.runOnUiThread(() -> {
                Activity activity = getCurrentActivity();
                String symbol = notice.getString(FieldKeys.SYMBOL.getKey());
                DataItem item = new DataItem(notice.getString(FieldKeys.CONID_EX.getKey()), symbol, exchange, type);
                if (activity instanceof MarketDataHost.Listener) {
                    ((MarketDataHost.Listener) activity).showDataAvailabilityDialog(symbol, item);
                } else if (activity instanceof MktAvailabilityListActivity) {
                    ((MktAvailabilityListActivity<?>) activity).onShowMarketDataAvailabilityDialog(symbol, item);
                }
            });
        }
    }

    public AnalyticsTracker getAnalytics() {
        return m_analytics;
    }

    /** Answers a second-factor prompt by logging in read-only instead. */
    public static class ReadOnlyAuthHandler {
        public void respond(AuthProcessor processor) {
            processor.respondReadOnly();
        }
    }

    private final ReadOnlyAuthHandler m_roAuthHandler = new ReadOnlyAuthHandler();

    public ReadOnlyAuthHandler roAuthHandler() {
        return m_roAuthHandler;
    }

    public UserSettings readOnlyAccessController() {
        return getConnectionManager().getSettings();
    }

    @Override public boolean isReadOnly(ActivityCallback action) {
        return isReadOnlyLogin();
    }

    /** Runs the action: a logout ends the session, any other action is started through single sign-on. */
    @Override public void execute(ActivityCallback action) {
        AppLog.log("AppInstance.execute(" + action + ")", true);
        if (action == ActivityCallback.LOGOUT) {
            getSession().logout();
        } else if (action != null) {
            SsoAuthenticator.startAction(action, true);
        }
    }

    @Override public LoginParameters loginParameters() {
        return m_credentials != null ? new LoginParameters(m_credentials, connectionSettings(m_connectionType != null ? m_connectionType : ConnectionType.PRIMARY), 60000L) : null;
    }

    @Override public WatchlistState getWatchlistState() {
        return SubscriptionKeys.getQuotesSubscription();
    }

    /** Redraws the current screen. */
    @Override public void refresh() {
        Activity a = getCurrentActivity();
        if (a != null) {
            a.runOnUiThread(() -> a.getWindow().getDecorView().invalidate());
        }
    }

    /** A web page opens in the app's page screen when inApp, else (and any other link) in the browser. */
    @Override public void openUrl(String url, boolean inApp) {
        Activity a = getCurrentActivity();
        if (inApp && a != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            a.startActivity(new Intent(a, webActivity()).putExtra("atws.activity.links.webviewUrl", url));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.contains("://") ? url : "market://details?id=" + url));
        if (a != null) {
            a.startActivity(intent);
        } else {
            getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override public void openBulletins(Activity activity, int bulletinId) {
        activity.startActivity(new Intent(activity, NotificationActivity.class).putExtra("atws.fyi.notification_mode", NotificationMode.BULLETIN)
                .putExtra("atws.act.order.orderId", bulletinId));
    }

    /** Orders are entered from the order ticket's contract search. */
    @Override public Class<? extends Activity> getOrderActivity() { return QueryContractActivity.class; }
    @Override public boolean isAlertsEnabled() { return isAlertsAllowed(); }

    @Override public BulletinsHandler bulletinsHandler() {
        return getLoginSubscription().getBulletinsHandler();
    }

    @Override public void openFyi(Activity activity, boolean fromMenu) {
        activity.startActivity(new Intent(activity, NotificationActivity.class).putExtra("atws.fyi.notification_mode", NotificationMode.FYI));
    }

    @Override public void openTwsPush(Activity activity, boolean fromMenu) {
        activity.startActivity(new Intent(activity, NotificationActivity.class).putExtra("atws.fyi.notification_mode", NotificationMode.TWS_PUSH));
    }

    /** The authenticator is set up on this device: registration, streamlined when it comes from the login's landing screen. */
    @Override public void startMigration(Activity activity, boolean fromLanding) {
        IbKeyEnableUserActivity.startIbKeyEnableUserActivity(activity, fromLanding);
    }

    // the app's screens

    @Override public Class<? extends Activity> loginActivity() { return LoginSubscription.getLoginActivityClass(); }
    @Override public Class<? extends Activity> mainActivity() { return NavMenuBlankActivity.class; }
    @Override public Class<? extends Activity> homeActivity() { return HomepageActivity.class; }
    @Override public Class<? extends Activity> quotesActivity() { return QuotesActivity.class; }
    @Override public Class<? extends Activity> ordersTradesActivity() { return OrdersTradesActivity.class; }
    @Override public Class<? extends Activity> portfolioActivity() { return PortfolioActivity.class; }
    @Override public Class<? extends Activity> accountActivity() { return AccountActivity.class; }
    @Override public Class<? extends Activity> contractRedirectActivity() { return contractDetailsActivity(); }
    @Override public Class<? extends Activity> taxOptimizerActivity() { return TaxOptimizerWebAppActivity.class; }
    @Override public Class<? extends Activity> webActivity() { return WebViewActivity.class; }
    @Override public Class<? extends Activity> ibBotActivity() { return IBBotActivity.class; }
    @Override public Class<? extends Activity> newsActivity() { return NewsAndVideoActivity.class; }
    @Override public Class<? extends Activity> contractDetailsActivity() { return screen("atws.activity.contractdetails2.ContractDetailsActivity2"); }
    @Override public Class<? extends Activity> alertsActivity() { return atws.activity.alerts.AlertActivity.class; }
    @Override public Class<? extends Activity> orderEditActivity() { return screen("atws.activity.orders.OrderEditActivity"); }
    @Override public Class<? extends Activity> optionExerciseActivity() { return screen("atws.activity.exercise.OptionExerciseActivity"); }
    /** The legs of a combo are shown as a watchlist. */
    @Override public Class<? extends Activity> legsWatchlistActivity() { return QuotesActivity.class; }
    @Override public Class<? extends Activity> bookTraderActivity() { return screen("atws.activity.booktrader.BookTraderActivity"); }
    @Override public Class<? extends Activity> videoActivity() { return screen("atws.activity.video.VideoActivity"); }
    @Override public Class<? extends Activity> calendarActivity() { return screen("atws.activity.calendar.CalendarActivity"); }
    @Override public Class<? extends Activity> mtaActivity() { return screen("atws.activity.mta.MtaActivity"); }
    @Override public Class<? extends Activity> scannersActivity() { return screen("atws.activity.scanners.ScannersListActivity"); }
    /** The scanner editor (a new scanner, Edit Scanner). */
    @Override public Class<? extends Activity> newScannerActivityClass() { return screen("atws.activity.scanners.NewScannerActivity"); }
    @Override public Class<? extends Activity> searchSettingsActivity() { return screen("atws.activity.selectcontract.SearchSettingsActivity"); }

    /**
     * A screen of the app that is not part of every build: found by name, or the main screen where the build
     * lacks it.
     */
    @SuppressWarnings("unchecked")
    private Class<? extends Activity> screen(String className) {
        try {
            return (Class<? extends Activity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            AppLog.warning("Screen " + className + " is not in this build");
            return mainActivity();
        }
    }
}
