package app.control;

import account.Account;

import alerts.AlertSource;
import account.AccountChangeListener;
import account.AccountListener;
import account.AccountManager;
import account.AccountSelectionListener;

import app.analytics.TimestampedMessage;
import app.chart.EstimatedPriceRangeCommand;
import app.chart.EstimatedPriceRequest;
import app.chart.PriceProbabilityRequest;
import app.chart.PriceRangeView;
import app.chart.ProbabilityCommand;
import app.chart.ProbabilityListener;
import app.executions.ExecutionDetailRequest;
import app.executions.ExecutionFilterRequest;
import app.executions.ExecutionListenerAdapter;
import app.executions.ExecutionCallback;
import app.executions.ExecutionsCallback;
import app.executions.ExecutionsListenerAdapter;
import app.net.MessageHandler;
import app.orders.CancelOrderProcessor;
import app.orders.OrderError;
import app.orders.OrderMessageDispatcher;
import app.orders.OrderMessageListener;
import app.orders.OrderMessageResponse;
import app.orders.OrderRequest;
import app.orders.OrderStatusCallback;
import app.orders.OrderUpdateHandler;
import app.orders.ContractOrder;
import app.orders.OrderData;
import app.orders.RulesCallback;

import app.net.MiscUrlsChecker;
import app.net.PingThread;
import app.net.RequestOptions;

import atws.activity.login.LoginCallback;
import utils.TaskQueue;

import atws.shared.app.AppHolder;
import atws.shared.app.AppSession;
import atws.shared.app.WorkerThread;

import callback.JsonMessageCallback;
import callback.ResponseCallback;

import ccp.CcpClient;
import ccp.ScannerRequest;
import ccp.WatchlistRequest;

import chart.ChartLegend;
import chart.ScannerCallback;

import columns.ColumnMap;
import columns.ColumnSpec;
import columns.TradeScope;

import data.orders.filter.OrderFilterRequest;

import com.connection.auth2.AuthSession;
import com.connection.auth2.LoginTransport;
import com.connection.auth2.SessionToken;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionEvent;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionSettings;
import com.connection.connect.ConnectionType;
import com.connection.connect.MessageListener;
import com.connection.errors.ConnectionError;

import control.ConnectionErrors;

import credentials.LoginCredentials;

import json.JsonCallback;

import linkmodel.LinkItem;

import links.LinksRequest;
import links.LinksResponseHandler;

import login.LoginResponse;
import login.ReconnectListener;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.MessageRequest;
import messages.fields.FieldKeys;

import model.ActivityModel;

import org.json.JSONObject;

import orders.preview.OrderPreview;
import orders.preview.PreviewHandler;

import refresh.RefreshScheduler;

import study.StudyDataLoader;

import utils.AppLog;
import util.Timer2;

import webapi.WebAppRequest;
import webapp.WebAppComponentType;
import webapp.WebAppListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.CountDownLatch;

/**
 * The app's channel to the brokerage server and the state of the session on it: it opens the
 * connection (with the login handshake), sends requests and routes each reply to the callback of
 * its request, hands pushed messages to the handler of their type, keeps the connection alive with
 * PingThread, and holds the session's state (allowed features, accounts, market data records).
 */
public class Control {
    private static final ScheduledExecutorService s_timeouts = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "reply timeouts");
        t.setDaemon(true);
        return t;
    });
    private static final Control s_instance = new Control();

    /** Whether the keep-alive pings run. */
    public static boolean pingEnabled = true;

    private static volatile boolean s_internalBuild;
    private static volatile boolean s_pdfBuild;
    private static volatile boolean s_whiteLabel;
    private static volatile boolean s_demoBuild;

    /** Handles a message the server pushes (one that answers no request). */
    public interface PushHandler {
        void onMessage(FeatureUpdateMessage message);
    }

    private final AllowedFeatures m_features = new AllowedFeatures();
    private final TelemetryManager m_telemetry = new TelemetryManager();
    private final AtomicLong m_requestIds = new AtomicLong();
    private final Map<String, Pending> m_pending = new ConcurrentHashMap<String, Pending>();
    private final Map<String, PushHandler> m_handlers = new ConcurrentHashMap<String, PushHandler>();
    private final List<MessageListener> m_listeners = new CopyOnWriteArrayList<MessageListener>();
    private final List<AccountSelectionListener> m_selectionListeners = new CopyOnWriteArrayList<AccountSelectionListener>();
    private final List<AccountListener> m_accountListeners = new CopyOnWriteArrayList<AccountListener>();
    private final Map<String, OrderRecord> m_records = new ConcurrentHashMap<String, OrderRecord>();
    private final QsSessionManager m_quoteSessions = new QsSessionManager();
    private final Map<String, OrderRecord> m_quoteSessionOf = new ConcurrentHashMap<String, OrderRecord>();
    private final Map<String, WebAppListener> m_webApps = new ConcurrentHashMap<String, WebAppListener>();
    private final Map<Class<?>, Object> m_registered = new ConcurrentHashMap<Class<?>, Object>();
    private final Timers m_timers = new Timers();
    private final ChannelListener m_channelListener = new ChannelListener();

    private volatile Connection m_connection;
    private volatile ConnectionType m_connectionType = ConnectionType.PRIMARY;
    private volatile LoginCredentials m_credentials;
    private volatile LoginCallback m_loginCallback;
    private volatile LoginResponse m_loginResponse;
    private final UserAccountTypes m_accountTypes = new UserAccountTypes();
    private volatile boolean m_loggedIn;
    private volatile boolean m_loginPhase;
    private volatile Map m_miscUrls;
    private volatile Integer m_serverClientId;
    private volatile String m_logoUrl;
    private volatile boolean m_requiresConsent;
    private StudyDataLoader m_studyDataLoader;
    private TaskQueue m_uiThreadRunner;
    private RefreshScheduler m_refreshScheduler;
    private volatile boolean m_restored;
    private volatile long m_loginStartTime;
    private volatile PingThread m_pingThread;
    private volatile long m_pingInterval = 30000L;
    private volatile long m_pongTimeout = 10000L;
    private volatile DisconnectReason m_disconnectReason = DisconnectReason.NONE;
    private volatile Account m_selectedAccount;
    private volatile Account m_accountOverride;
    private volatile boolean m_accountChangePending;
    private volatile boolean m_marketDataPaused;
    private volatile String m_redirect;
    private volatile long m_redirectMessageId = -1;
    private Timer2 m_fixMessageTimer;

    private Control() {
        registerHandler(MessageConstants.FEATURES, this::onSessionSettings);
        registerHandler(MessageConstants.ACCOUNTS, this::onAccounts);
        registerHandler(MessageConstants.LOGOUT, this::onLogout);
        registerHandler(MessageConstants.WEB_APP, this::onWebAppMessage);
        registerHandler(OrderRequest.TYPE, this::onOrderReply);
    }

    public static Control getInstance() {
        return s_instance;
    }

    // --- build and session flags -----------------------------------------------------------

    /** A demo session: the connection was made to the demo server. */
    /** A paid account (not the free demo): its orders need full authentication. */
    public boolean isPaidAccount() {
        return !isDemoMode();
    }

    /** The text over screens of data that is not real (the demo); null for none. */
    public String watermarkText() {
        return isDemoMode() ? "Demo" : null;
    }

    public static boolean isDemoMode() {
        return s_instance.m_connectionType == ConnectionType.DEMO;
    }

    /** A white-labelled build: the first commit's callers read it so (DeviceInfo logs it as "White-labeled TWS"). */
    public static boolean isReleaseBuild() {
        return s_whiteLabel;
    }

    public static boolean isInternalBuild() {
        return s_internalBuild;
    }

    public static boolean isPdfBuild() {
        return s_pdfBuild;
    }

    /** The app starts as the probability lab's build (its PDF_BUILD setting). */
    public static void setPdfBuild(boolean pdfBuild) {
        s_pdfBuild = pdfBuild;
    }

    public static boolean isWhiteLabel() {
        return s_whiteLabel;
    }

    public static boolean isDemoBuild() {
        return s_demoBuild;
    }

    public static boolean isVerboseLog() {
        return AppLog.isVerbose();
    }

    public static boolean isExtendedLogging() {
        return AppLog.isDebug();
    }

    // --- connection ------------------------------------------------------------------------

    /**
     * Opens the connection of this type at the host and port of its ConnectionSettings. With
     * credentials the login runs first (AUTH's AuthSession, reporting to the callback); without,
     * the channel starts right away.
     */
    public void connect(ConnectionType type, LoginCredentials credentials, final LoginCallback callback) {
        final ConnectionParams params = ConnectionParams.of(type, credentials != null);
        final Connection connection = Connection.create(params, "login", 0);
        m_connectionType = type;
        if (!params.isSsl()) {
            connect(connection, credentials, callback);
            return;
        }
        // An SSL login asks the server's plain port first whether it offers SSL at all.
        MiscUrlsChecker.getInstance().checkSsl(params, new MiscUrlsChecker.ResultListener() {
            @Override
            public void onResult(Map miscUrls) {
                m_miscUrls = miscUrls;
                if ("0".equals(miscUrls.get("ssl")) && callback != null) {
                    callback.onLoginError(ConnectionErrors.SSL_MISMATCH, new LoginTransport(params.getHost()));
                } else {
                    connect(connection, credentials, callback);
                }
            }

            @Override
            public void onDisconnect() {
                connect(connection, credentials, callback);
            }
        });
    }

    /**
     * Replaces the current connection (closing it) by this one and starts it.
     */
    public synchronized void connect(Connection connection, LoginCredentials credentials, LoginCallback callback) {
        Connection old = m_connection;
        if (old != null) {
            old.removeListener(m_channelListener);
            old.close();
        }
        stopPing();
        if ("login".equals(connection.getReason())) {
            resetSession();
        }
        m_loggedIn = false;
        m_loginPhase = callback != null && credentials != null;
        m_credentials = credentials;
        m_loginCallback = callback;
        m_loginStartTime = System.currentTimeMillis();
        m_disconnectReason = DisconnectReason.NONE;
        m_connection = connection;
        connection.addListener(m_channelListener);
        new MessageHandler("redirect", connection);
        if (credentials != null) {
            connection.setHandshake(this::login);
        }
        connection.start();
    }

    private boolean login(Connection connection, DataInputStream in, DataOutputStream out) throws IOException {
        AuthSession session = new AuthSession(m_loginCallback);
        connection.setAuthSession(session);
        LoginTelemetryManager.INSTANCE.loginStart(false, 0);
        LoginResponse response;
        try {
            response = session.login(in, out, m_credentials);
        } finally {
            // The login has its answer (or its connection ended): nothing waits for the user's answer any more.
            m_timers.authTimeout().pause();
        }
        m_loginPhase = false;
        if (response == null) {
            m_disconnectReason = DisconnectReason.AUTH_ERROR;
            return false;
        }
        LoginTelemetryManager.INSTANCE.loginMessageResponse();
        m_loginResponse = response;
        m_accountTypes.parseFlags(response.value("accountTypes"));
        setPingIntervals(response.heartbeatInterval(), response.heartbeatTimeout());
        m_loggedIn = true;
        // the login's next steps (the columns descriptor) already send requests
        connection.setLoggedIn();
        onLogin(response, session.transport());
        return true;
    }

    /**
     * The login callback goes on with the login on the worker thread (LoginSubscription.continueLogin), after
     * the steps the login queued there (the progress state its last step shows); the channel starts after it.
     */
    private void onLogin(LoginResponse response, LoginTransport transport) {
        WorkerThread worker = WorkerThread.getInstance();
        if (worker == null || worker.isCurrentThread()) {
            m_loginCallback.onLogin(response, transport);
            return;
        }
        final RuntimeException[] failure = new RuntimeException[1];
        final CountDownLatch done = new CountDownLatch(1);
        worker.post(() -> {
            try {
                m_loginCallback.onLogin(response, transport);
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Closes the connection and opens a new one to the same place with the same login.
     */
    public void reconnect(String reason, boolean restored) {
        AppLog.log("Control.reconnect: " + reason, true);
        Connection old = m_connection;
        ConnectionParams params = old != null ? old.getParams() : ConnectionParams.of(m_connectionType, m_credentials != null);
        m_restored = restored;
        connect(Connection.create(params, reason, old != null ? old.getAttempt() + 1 : 0), m_credentials, m_loginCallback);
    }

    public void disconnect(String reason, boolean restorable) {
        AppLog.log("Control.disconnect: " + reason, true);
        boolean sessionEnds = !restorable && m_loginResponse != null;
        m_loginPhase = false;
        m_disconnectReason = restorable ? DisconnectReason.INTERRUPTED : DisconnectReason.REGULAR;
        if (!restorable && m_loggedIn) {
            m_telemetry.onLogout();
        }
        Connection c = m_connection;
        if (c != null) {
            c.close();
        }
        onDisconnected(reason);
        if (!restorable) {
            resetSession();
        }
        if (sessionEnds && m_loginCallback != null) {
            m_loginCallback.onSessionEnd();
        }
    }

    /**
     * Forgets what belonged to the last session: its features, accounts, links, time zones, telemetry ids, selection,
     * market data records and quote sessions (whose values, such as a contract's order wheel flag, the next session asks for
     * again) and watchlist sync state.
     */
    private void resetSession() {
        m_loginResponse = null;
        m_records.clear();
        m_quoteSessionOf.clear();
        m_features.resetFeatures();
        AccountManager.instance().clear();
        LinksCache.getInstance().clear();
        TimezoneCache.getInstance().clear();
        m_telemetry.reset();
        m_selectedAccount = null;
        m_accountOverride = null;
        m_restored = false;
        LoginCallback callback = m_loginCallback;
        if (callback != null) {
            callback.onSessionReset();
            // the next login syncs its own user's watchlists and scanners again
            callback.resetWatchlists();
        }
    }

    public Connection getConnection() {
        return m_connection;
    }

    public boolean isConnected() {
        Connection c = m_connection;
        return c != null && c.isConnected();
    }

    public boolean isLoggedIn() {
        return m_loggedIn && isConnected();
    }

    /** Logged in and the server's feature set has arrived. */
    public boolean isSessionReady() {
        return isLoggedIn() && m_features.featuresLoaded();
    }

    public boolean isTradingAllowed() {
        return isLoggedIn() && !m_features.isReadOnlyAccess();
    }

    public boolean isForceLogin() {
        return m_disconnectReason == DisconnectReason.AUTH_ERROR;
    }

    /** Whether the current session was restored by a reconnect. */
    public boolean wasRestored() {
        return m_restored;
    }

    public long getLoginStartTime() {
        return m_loginStartTime;
    }

    public DisconnectReason getDisconnectReason() {
        return m_disconnectReason;
    }

    /** The login steps are over (called by the login screen's logic). */
    public void onLoginComplete() {
        m_loggedIn = true;
        m_telemetry.onLogin();
        // a restored session's records whose market data the drop ended (or that were asked for before the login) stream again
        requestSnapshots(new ArrayList<OrderRecord>(m_records.values()));
        ReconnectListener l = getRegistered(ReconnectListener.class);
        if (m_restored && l != null) {
            l.onReconnect(false, false);
        }
    }

    /** The local key that the app's secrets are ciphered with while it runs. */
    public byte[] getLocalKey() {
        return com.ib.session.StudyGroup.getInstance().getKey();
    }

    public String getUserName() {
        LoginCredentials c = m_credentials;
        return c != null ? c.getUsername() : null;
    }

    /** The production user the session belongs to (the same user for a paper login). */
    public String getProdUserName() {
        return getUserName();
    }

    /** Builds other than white-label ones may retry single sign-on. */
    public boolean isMobileBrand() {
        return !s_whiteLabel;
    }

    /** This installation's id: made once and kept in the app's preferences. */
    public String getDeviceId() {
        android.content.Context context = AppHolder.instance() != null ? AppHolder.instance().getApplication() : null;
        if (context == null) {
            return null;
        }
        android.content.SharedPreferences p = context.getSharedPreferences(ConnectionSettings.PREFS, android.content.Context.MODE_PRIVATE);
        String id = p.getString("device_id", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Logs in again, read-only (no second factor). */
    public void startReadOnlySession() {
        LoginCredentials c = m_credentials;
        if (c != null) {
            c.setReadOnly(true);
        }
        reconnect("read-only session", false);
    }

    /** The login settings changed: the channel's listeners are told ("auth changed"). */
    public void fireAuthChanged() {
        for (MessageListener l : m_listeners) {
            l.onStatus("auth changed");
        }
    }

    /** Opens a web page (e.g. the portal after single sign-on) in the browser. */
    /** Opens the page that a sign-on gave for the action in the app's page screen (its menu can run the action again in the browser). */
    public void openUrl(String url, String accountId, callback.ActivityCallback action) {
        AppLog.log("Control.openUrl: " + action + " account=" + accountId, true);
        android.app.Activity from = AppHolder.instance().getCurrentActivity();
        android.content.Intent intent = new android.content.Intent(AppHolder.instance().getContext(), AppHolder.instance().webActivity())
                .putExtra("atws.activity.links.webviewUrl", url).putExtra("atws.activity.links.webview.callback", action);
        if (from != null) {
            from.startActivity(intent);
        } else {
            AppHolder.instance().getApplication().startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void setConnectionSecurity(boolean ssl) {
        ConnectionSettings s = ConnectionSettings.get(ConnectionType.PRIMARY);
        s.set(s.host(), s.port(), ssl);
    }

    /** A log-in step of AUTH: ask the server for another second-factor device. */
    public void changeDevice() {
        Connection c = m_connection;
        if (c != null && c.authSession() != null) {
            c.authSession().changeDevice();
        }
    }

    /** Stores an app-wide handler of the session (dialogs, login events, reconnects, state). */
    public void register(Object handler) {
        m_registered.put(handler instanceof ReconnectListener ? ReconnectListener.class : handler.getClass(), handler);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRegistered(Class<T> type) {
        return (T) m_registered.get(type);
    }

    public Timers timers() {
        return m_timers;
    }

    /**
     * The timers of the session: authTimeout runs while the server waits for the user's login answer; it ends a
     * login still waiting after 3 minutes (the login's end stops it; a session that is in, it leaves alone).
     */
    public static class Timers {
        private final PausableTimer m_authTimeout = new PausableTimer("auth timeout", 180000L, () -> {
            if (getInstance().m_loginPhase) {
                getInstance().disconnect("authentication timed out", false);
            }
        });

        public PausableTimer authTimeout() {
            return m_authTimeout;
        }
    }

    /** A one-shot timer that can be paused (stopped) and resumed (started afresh). */
    public static class PausableTimer {
        private final String m_name;
        private final long m_delay;
        private final Runnable m_action;
        private Timer2 m_timer;

        PausableTimer(String name, long delay, Runnable action) {
            m_name = name;
            m_delay = delay;
            m_action = action;
        }

        public synchronized void resume() {
            pause();
            m_timer = Timer2.schedule(m_name, m_delay, m_action);
        }

        public synchronized void pause() {
            if (m_timer != null) {
                m_timer.cancel();
                m_timer = null;
            }
        }

        public synchronized boolean isRunning() {
            return m_timer != null && m_timer.isAlive();
        }
    }

    // --- keep-alive ------------------------------------------------------------------------

    public void setPingIntervals(long pingIntervalMs, long pongTimeoutMs) {
        m_pingInterval = pingIntervalMs;
        m_pongTimeout = pongTimeoutMs;
    }

    private synchronized void startPing() {
        stopPing();
        if (pingEnabled) {
            m_pingThread = new PingThread(m_pingInterval, m_pongTimeout, "PingThread");
            m_pingThread.start();
        }
    }

    private synchronized void stopPing() {
        PingThread t = m_pingThread;
        m_pingThread = null;
        if (t != null) {
            t.destroy();
        }
    }

    /** Sends a ping now unless one is already waiting for its answer. */
    public void triggerPing() {
        PingThread t = m_pingThread;
        if (t != null) {
            t.sendPingIfIdle();
        }
    }

    /** No answer came to a ping in time: the connection is taken as lost and dropped. */
    public void sendPingTimeout() {
        AppLog.warning("Control: ping timeout, dropping the connection");
        m_disconnectReason = DisconnectReason.MESSAGE_TIMEOUT;
        Connection c = m_connection;
        if (c != null) {
            c.close();
        }
    }

    public String sendPing(RequestOptions options, ResponseCallback callback) {
        return send(new MessageRequest(MessageConstants.HEARTBEAT), callback, options.getTimeoutMillis(), false);
    }

    /**
     * The server ends this session and sends the client to another server ("host:port") once the
     * messages up to lastMessageId have arrived; after 5 s the switch happens anyway.
     */
    public synchronized void startFixmessageTimer(String redirect, long lastMessageId) {
        m_redirect = redirect;
        m_redirectMessageId = lastMessageId;
        if (m_fixMessageTimer != null) {
            m_fixMessageTimer.cancel();
        }
        m_fixMessageTimer = Timer2.schedule("fix message timer", 5000L, this::redirect);
        checkRedirect();
    }

    private void checkRedirect() {
        Connection c = m_connection;
        if (m_redirect != null && c != null && c.receivedCount() >= m_redirectMessageId) {
            redirect();
        }
    }

    private synchronized void redirect() {
        String redirect = m_redirect;
        if (redirect == null) {
            return;
        }
        m_redirect = null;
        if (m_fixMessageTimer != null) {
            m_fixMessageTimer.cancel();
            m_fixMessageTimer = null;
        }
        int i = redirect.lastIndexOf(':');
        Connection old = m_connection;
        ConnectionParams p = old != null ? old.getParams() : ConnectionParams.of(m_connectionType, m_credentials != null);
        String host = i > 0 ? redirect.substring(0, i) : redirect;
        int port = i > 0 ? Integer.parseInt(redirect.substring(i + 1)) : p.getPort();
        AppLog.log("Control: redirected to " + host + ":" + port, true);
        LoginCallback callback = m_loginCallback;
        if (callback != null) {
            callback.onRedirect(redirect);
        }
        m_restored = true;
        connect(Connection.create(new ConnectionParams(p.getServerId(), host, port, p.isSsl(), p.isLogin()), "redirect", 0), m_credentials, m_loginCallback);
    }

    // --- sending ---------------------------------------------------------------------------

    /**
     * Sends a message; the reply goes to the callback (none is awaited when it is null).
     * Returns the request id, or null when the message could not be sent (the callback is told).
     */
    public String sendMessage(BaseMessage message, ResponseCallback callback) {
        return send(message, callback, timeoutOf(message), false);
    }

    /** Sends a request whose replies keep coming (a stream): its callback stays until the request is cancelled. */
    public String sendSubscribe(BaseMessage message, ResponseCallback callback) {
        return send(message, callback, timeoutOf(message), true);
    }

    private static long timeoutOf(BaseMessage message) {
        return message instanceof MessageRequest ? ((MessageRequest) message).timeoutMillis() : MessageRequest.DEFAULT_TIMEOUT;
    }

    private String send(BaseMessage message, ResponseCallback callback, long timeout, boolean stream) {
        Connection c = m_connection;
        String id = Long.toString(m_requestIds.incrementAndGet());
        message.getBlock().set(FieldKeys.REQUEST_ID.create(id));
        if (callback != null) {
            Pending p = new Pending(message, callback, timeout, id);
            p.subscription = stream;
            m_pending.put(id, p);
        }
        try {
            if (c == null) {
                throw new IOException("not connected");
            }
            c.send(message);
            return id;
        } catch (IOException e) {
            Pending p = m_pending.remove(id);
            if (p != null) {
                p.cancel();
                callback.fail("send failed: " + e.getMessage());
            }
            return null;
        }
    }

    /** Cancels a request or a subscription: its callback is dropped and the server told. */
    public void sendRawMessage(String requestId) {
        Pending p = requestId != null ? m_pending.remove(requestId) : null;
        if (p != null) {
            p.cancel();
        }
        if (requestId != null && isConnected()) {
            MessageRequest cancel = new MessageRequest(MessageConstants.UNSUBSCRIBE);
            cancel.add(FieldKeys.ID.create(requestId));
            send(cancel, null, 0, false);
        }
    }

    public String sendTelemetry(TimestampedMessage message, ResponseCallback callback) {
        return sendMessage(message, callback);
    }

    public String sendLinksRequest(LinksRequest request, LinksResponseHandler handler) {
        return sendMessage(request, handler);
    }

    /** A one-shot command ("timezones", ...) answered from the server's state. */
    public String requestSnapshotCommand(String command, ResponseCallback callback) {
        MessageRequest request = new MessageRequest(MessageConstants.SNAPSHOT_COMMAND);
        request.add(FieldKeys.COMMAND.create(command));
        return sendMessage(request, callback);
    }

    public String sendRequest(MessageRequest request, JsonMessageCallback callback) {
        return sendMessage(request, callback);
    }

    public String requestWebApp(WebAppRequest request, final JsonCallback callback) {
        return sendRequest(request, new JsonMessageCallback() {
            @Override
            protected void onResponse(JSONObject data, FeatureUpdateMessage message) {
                callback.onJson(data, message);
            }

            @Override
            protected void onError(String error) {
                callback.onError(error);
            }
        });
    }

    public String sendMessageRequest(MessageRequest request, CcpClient.ResponseListener listener) {
        return sendMessage(request, toCallback(listener));
    }

    public String sendScannerRequest(ScannerRequest request, ResponseCallback callback) {
        return sendMessage(request, callback);
    }

    public String sendWatchlistRequest(WatchlistRequest request, CcpClient.ResponseListener listener) {
        return sendMessage(request, toCallback(listener));
    }

    /** Like sendWatchlistRequest, and the server keeps sending the watchlist's updates to the listener. */
    public String sendSubscribe(WatchlistRequest request, CcpClient.ResponseListener listener) {
        return sendSubscribe(request, toCallback(listener));
    }

    private static JsonMessageCallback toCallback(final CcpClient.ResponseListener listener) {
        return new JsonMessageCallback() {
            @Override
            protected void onResponse(JSONObject data, FeatureUpdateMessage message) {
                listener.onResponse(data, message);
            }

            @Override
            protected void onError(String error) {
                listener.onError(error);
            }
        };
    }

    /** Details of one execution (request "k"), handed to the callback as an Execution. */
    public String requestExecutionDetails(String executionId, String tradeTime, ColumnSpec columns, ExecutionCallback callback) {
        return sendMessage(ExecutionDetailRequest.createDetailRequest(executionId, tradeTime, columns), new ExecutionListenerAdapter(callback));
    }

    /**
     * Subscribes to the executions (trades) of an account (request "j"): the columns of the scope,
     * the period in days, a symbol or a contract (conid; it goes first), and the time to start from
     * (Long.MAX_VALUE: all). Batches arrive at the callback; returns the subscription's id.
     */
    public String requestExecutions(String accountId, TradeScope scope, int period, String symbol, String conid, long since, ExecutionsCallback callback) {
        BaseMessage request = ExecutionFilterRequest.createFilterRequest(accountId, ColumnMap.of(scope.columns()), period, symbol, conid, since);
        return sendSubscribe(request, new ExecutionsListenerAdapter(callback));
    }

    /** The live orders of a list (request "ol"): the list comes to the callback, and again on every change (its updates). */
    public String requestLiveOrders(OrderFilterRequest request, ResponseCallback callback) {
        return request.isUpdates() ? sendSubscribe(request, callback) : sendMessage(request, callback);
    }

    /** The depth (book) of a contract (request "dp"): its last price, then the sizes at each price; again on every change. */
    public String requestMarketDepth(String conidEx, ResponseCallback callback) {
        MessageRequest request = new MessageRequest("dp");
        request.add(FieldKeys.CONID_EX.create(conidEx));
        return sendSubscribe(request, callback);
    }

    /** The listener of executions the server pushes outside a subscription (message "j"). */
    public void setExecutionsListener(final ExecutionsListenerAdapter listener) {
        registerHandler("j", listener::deliver);
    }

    /** The estimated price range of a contract until a time (request "ep"). */
    public String requestHistoryBars(final PriceRangeView view, String contractKey, long until) {
        return sendMessage(EstimatedPriceRequest.create(contractKey, until), new EstimatedPriceRangeCommand(view));
    }

    /** The probabilities that a contract's price reaches each of the prices by a time (request "pp"). */
    public String requestPriceProbabilities(ProbabilityListener listener, String conid, long time, List<String> prices) {
        return sendMessage(PriceProbabilityRequest.create(conid, time, prices), new ProbabilityCommand(listener));
    }

    // --- orders ----------------------------------------------------------------------------

    /** Places (or, with an order id, modifies) an order; the server's answers go to the listener. */
    public String submitOrderRequest(OrderRequest request, OrderMessageListener listener) {
        return sendMessage(request, new OrderMessageDispatcher(listener));
    }

    /** The user's answer to a question the server asked about an order. */
    public String sendOrderMessage(OrderMessageResponse answer, OrderMessageListener listener) {
        return sendMessage(answer, new OrderMessageDispatcher(listener));
    }

    /** Cancels one order, or all of an account's orders (order id -1). */
    public String sendCancelOrder(OrderError cancel, final CancelOrderProcessor processor) {
        return sendMessage(cancel, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                processor.onSuccess(new OrderError(message));
            }

            @Override
            protected void onError(String error) {
                processor.onFailure(error);
            }
        });
    }

    /**
     * The status of an order (request "os"); with subscribe, later changes of it follow until the
     * request is cancelled. Returns the request's id.
     */
    public String sendOrder(Long orderId, boolean subscribe, long effectiveTime, OrderStatusCallback callback) {
        MessageRequest request = new MessageRequest("os");
        request.add(FieldKeys.ORDER_ID.create(orderId));
        request.add(FieldKeys.COMMAND.create(subscribe ? "subscribe" : "snapshot"));
        if (effectiveTime > 0) {
            request.add(FieldKeys.DOWNLOAD_SINCE.create(effectiveTime));
        }
        return send(request, new OrderUpdateHandler(callback, subscribe), timeoutOf(request), subscribe);
    }

    /**
     * The server's later word on an order, answering no request (a warning after its placing): the order's
     * status subscriptions take it (OrderUpdateHandler.processResponse tells its changes to their callback).
     */
    private void onOrderReply(FeatureUpdateMessage message) {
        for (Pending p : m_pending.values()) {
            if (p.callback instanceof OrderUpdateHandler && ((OrderUpdateHandler) p.callback).isSubscribed()) {
                ((OrderUpdateHandler) p.callback).processResponse(message);
            }
        }
    }

    /** The positions of an account (request "pf"; "FX" its currency positions), sent again on every change until the request is cancelled. */
    public String requestPositions(String accountId, boolean fx, ResponseCallback callback) {
        return subscribe("pf", accountId, fx ? "FX" : null, callback);
    }

    /** An account's values of one kind (request "acv"), sent again on every change until the request is cancelled. */
    public String requestAccountValues(String accountId, String kind, ResponseCallback callback) {
        return subscribe("acv", accountId, kind, callback);
    }

    private String subscribe(String type, String accountId, String name, ResponseCallback callback) {
        MessageRequest request = new MessageRequest(type);
        request.add(FieldKeys.ACCOUNT.create(accountId));
        request.add(FieldKeys.NAME.create(name));
        return sendSubscribe(request, callback);
    }

    private volatile app.orders.OrderDefaults m_orderDefaults = new app.orders.OrderDefaults(app.orders.TifOrder.DEFAULT.getCode());

    /** The user's order defaults (the time in force of the preset the last order rules brought). */
    public app.orders.OrderDefaults getOrderDefaults() {
        return m_orderDefaults;
    }

    /**
     * The order rules of a contract for a side (request "or"): the order types and times in force
     * allowed, the price rule, the default quantity and the user's preset. The params (JSON) carry
     * the order the rules are for when asked again (a changed or attached order).
     */
    public String requestOrderRules(String conidEx, char side, JSONObject params, final RulesCallback callback, ColumnSpec columns, boolean secondary) {
        MessageRequest request = new MessageRequest("or");
        request.add(FieldKeys.CONID_EX.create(conidEx));
        request.add(FieldKeys.SIDE.create(side));
        request.add(FieldKeys.JSON_PAYLOAD.create(params != null ? params.toString() : null));
        request.add(FieldKeys.FID_LIST.create(columns != null && !columns.getIds().isEmpty() ? columns.encode() : null));
        request.add(FieldKeys.CATEGORY.create(secondary ? "secondary" : null));
        return sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                ContractOrder rules = new ContractOrder(message);
                if (rules.getRules() != null) {
                    m_orderDefaults = new app.orders.OrderDefaults(rules.getRules().getKindHolder().getLabelHolder());
                }
                callback.onRules(rules);
            }

            @Override
            protected void onError(String error) {
                callback.onFail(error);
            }
        });
    }

    private final Map<String, ResultProvider> m_orderProviders = new ConcurrentHashMap<String, ResultProvider>();
    private final Map<String, OrderRecord> m_orderRecords = new ConcurrentHashMap<String, OrderRecord>();

    /** Subscribes the record of a key for a state (e.g. an order's status); the provider hears each update. */
    public void subscribeOrder(String key, ResultProvider provider, MarketDataUtils state) {
        OrderRecord r = findContractByConid(key);
        r.setState(state);
        m_orderRecords.put(key, r);
        if (provider != null) {
            m_orderProviders.put(key, provider);
        }
        r.subscribe(provider, false);
    }

    /** Ends what subscribeOrder started for a key: its provider goes; the market data stops only when nobody else listens. */
    public void unsubscribeOrder(String key) {
        OrderRecord r = key != null ? m_orderRecords.remove(key) : null;
        if (r != null) {
            r.unsubscribe(m_orderProviders.remove(key), false);
        }
    }

    /** A screen lets go of the record of a key: its market data stops only when nobody else listens (details, lists, watchlists keep it). */
    public void releaseOrder(String key) {
        OrderRecord r = key != null ? m_records.get(key) : null;
        if (r != null) {
            r.unsubscribe(null, false);
        }
    }

    /** An order entry lets go of the record of a key before it subscribes again (which starts a stopped feed anew). */
    public void cancelOrder(String key) {
        releaseOrder(key);
    }

    /** An order entry of a key ended: as cancelOrder, what other screens listen to goes on. */
    public void cancelOrderByKey(String key) {
        cancelOrder(key);
    }

    private final Map<String, String> m_accountSubscriptions = new ConcurrentHashMap<String, String>();

    /**
     * Subscribes the values of an account (request "ad": BuyingPower, AvailableFunds, ... as ITEM
     * and ITEM_VALUE pairs); each update goes to the listener.
     */
    public void subscribeAccount(final Account account, final orders.AccountDataListener listener) {
        if (account == null) {
            return;
        }
        MessageRequest request = new MessageRequest("ad");
        request.add(FieldKeys.ACCOUNT.create(account.getId()));
        String id = sendSubscribe(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                java.util.HashMap<String, String> values = new java.util.HashMap<String, String>();
                List<String> keys = message.getBlock().getAll(FieldKeys.ITEM.getKey());
                List<String> texts = message.getBlock().getAll(FieldKeys.ITEM_VALUE.getKey());
                for (int i = 0; i < keys.size() && i < texts.size(); i++) {
                    values.put(keys.get(i), texts.get(i));
                }
                listener.onAccountData(values, account.getId(), FieldKeys.AVAILABLE.get(message));
            }

            @Override
            protected void onError(String error) {
                listener.onError(account.getId());
            }
        });
        if (id != null) {
            String old = m_accountSubscriptions.put(account.getId(), id);
            if (old != null) {
                sendRawMessage(old);
            }
        }
    }

    /** Ends the subscription of an account's values. */
    public void sendAccountUpdate(Account account) {
        String id = account != null ? m_accountSubscriptions.remove(account.getId()) : null;
        sendRawMessage(id);
    }

    private volatile String m_accountInfoRequest;

    /**
     * The text describing an account for an order on a contract (request "ai"); a null listener
     * ends the request.
     */
    public void subscribeAccountInfo(String key, final Account account, final orders.AccountInfoListener listener) {
        sendRawMessage(m_accountInfoRequest);
        m_accountInfoRequest = null;
        if (listener == null || account == null) {
            return;
        }
        MessageRequest request = new MessageRequest("ai");
        request.add(FieldKeys.ACCOUNT.create(account.getId()));
        request.add(FieldKeys.CONID_EX.create(key));
        m_accountInfoRequest = sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                listener.onInfo(FieldKeys.MESSAGE.get(message), account.getId());
            }

            @Override
            protected void onError(String error) {
                listener.onError(account.getId());
            }
        });
    }

    /** The status of an order, to subscribe to (OrderData.subscribe). */
    public OrderData createOrderRequest(Long orderId) {
        return new OrderData(orderId);
    }

    /** The preview of an order: what it costs and does to the account. */
    public String requestPreview(OrderPreview preview, PreviewHandler handler) {
        return sendMessage(preview, handler);
    }

    /** Runs a scanner; the reply lists the contracts found (CONID_EX fields). */
    public String requestScanner(ChartLegend legend, final ScannerCallback callback) {
        MessageRequest request = new MessageRequest("sr");
        request.add(FieldKeys.PARAMS.create(String.valueOf(legend)));
        return sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                List<ActivityModel> models = new ArrayList<ActivityModel>();
                for (String conidEx : message.getBlock().getAll(FieldKeys.CONID_EX.getKey())) {
                    models.add(new ActivityModel(conidEx));
                }
                callback.onSuccess(models);
            }

            @Override
            protected void onError(String error) {
                callback.onFailure(new String[]{error});
            }
        });
    }

    /** Starts a web app session: the server's messages for it go to the component's listener. */
    public void addWebAppRequest(WebAppComponentType component) {
        sendSubscriptionRequest(component.getListener(), component.getSessionId(), null, component.getKind(), false);
    }

    public void removeWebAppRequest(WebAppComponentType component) {
        String sessionId = component != null ? component.getSessionId() : null;
        if (sessionId != null && m_webApps.remove(sessionId) != null && isConnected()) {
            MessageRequest cancel = new MessageRequest(MessageConstants.UNSUBSCRIBE);
            cancel.add(FieldKeys.ID.create(sessionId));
            send(cancel, null, 0, false);
        }
    }

    public void unsubscribeComponent(WebAppComponentType component) {
        removeWebAppRequest(component);
    }

    /**
     * Opens a web app session on the server with its handshake; every message the server sends for
     * the session (web app message "wa" with the session id) goes to the listener.
     */
    public void sendSubscriptionRequest(WebAppListener listener, String sessionId, String handshake, String kind, boolean persistent) {
        if (sessionId != null && listener != null) {
            m_webApps.put(sessionId, listener);
        }
        sendMessageCommand(sessionId, handshake, kind, persistent);
    }

    /** Sends a JSON text to a web app session's server side; answers come to the session's listener. */
    public void sendMessageCommand(String sessionId, String data, String kind, boolean persistent) {
        if (send(WebAppRequest.create(sessionId, data, kind, persistent), null, 0, false) == null) {
            WebAppListener listener = sessionId != null ? m_webApps.get(sessionId) : null;
            if (listener != null) {
                listener.onFailure("not connected");
            }
        }
    }

    private void onWebAppMessage(FeatureUpdateMessage message) {
        String sessionId = FieldKeys.ID.get(message);
        WebAppListener listener = sessionId != null ? m_webApps.get(sessionId) : null;
        if (listener == null) {
            return;
        }
        String error = message.getError();
        if (AppLog.isNotEmpty(error)) {
            listener.onFailure(error);
            return;
        }
        try {
            String json = FieldKeys.JSON_PAYLOAD.get(message);
            listener.onData(AppLog.isEmpty(json) ? new JSONObject() : new JSONObject(json), message);
        } catch (org.json.JSONException e) {
            listener.onFailure("malformed web app message: " + e.getMessage());
        }
    }

    // --- incoming --------------------------------------------------------------------------

    public void registerHandler(String type, PushHandler handler) {
        m_handlers.put(type, handler);
    }

    public void addMessageListener(MessageListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        m_listeners.remove(listener);
    }

    private void onMessage(FeatureUpdateMessage message) {
        String id = message.getRequestId();
        Pending p = id != null ? m_pending.get(id) : null;
        if (p != null) {
            if (!p.subscription && !message.hasDownstream()) {
                m_pending.remove(id);
                p.cancel();
            }
            FeatureUpdateMessage reply = message;
            if (p.request instanceof MessageRequest) {
                String body = ((MessageRequest) p.request).processLine(message.getBody());
                if (!AppLog.areEqual(body, message.getBody())) {
                    reply = new FeatureUpdateMessage(message.getType(), body);
                }
            }
            p.callback.deliver(reply);
        } else if (id == null || MessageConstants.WEB_APP.equals(message.getType())) {
            PushHandler h = m_handlers.get(message.getType());
            if (h != null) {
                h.onMessage(message);
            }
        }
        for (MessageListener l : m_listeners) {
            l.onMessage();
            l.onMessage(message);
        }
        checkRedirect();
    }

    /**
     * The connection ended: during the login the login screen gets the error (the certificate
     * flow's planned end asks for a reconnect, an SSL failure for the SSL switch); a session that
     * was logged in and not closed on purpose is reported lost.
     */
    private void onDisconnected(ConnectionEvent event) {
        boolean wasLoggedIn = m_loggedIn;
        LoginCallback callback = m_loginCallback;
        onDisconnected(event.message());
        Throwable cause = event.cause();
        if (m_loginPhase && callback != null) {
            m_loginPhase = false;
            ConnectionError error = cause instanceof Connection.FinishConnectionException ? ConnectionErrors.RECONNECT_REQUIRED
                    : cause instanceof javax.net.ssl.SSLException ? ConnectionErrors.SSL_MISMATCH
                    : new ConnectionError(LoginError.CONNECTION_LOST.getUserMessage(), "connection failed: " + event.message());
            callback.onLoginError(error, new LoginTransport(ConnectionSettings.get(m_connectionType).host()));
        } else if (wasLoggedIn && callback != null && (m_disconnectReason == DisconnectReason.NONE || m_disconnectReason == DisconnectReason.MESSAGE_TIMEOUT)) {
            if (m_disconnectReason == DisconnectReason.NONE) {
                m_disconnectReason = DisconnectReason.ERROR;
            }
            callback.onConnectionLost();
        }
    }

    private void onDisconnected(String why) {
        stopPing();
        m_loggedIn = false;
        for (Pending p : m_pending.values()) {
            p.cancel();
            p.callback.fail("disconnected" + (why != null ? ": " + why : ""));
        }
        m_pending.clear();
    }

    private class ChannelListener extends MessageListener {
        @Override
        public void onMessage(FeatureUpdateMessage message) {
            Control.this.onMessage(message);
        }

        @Override
        public void onEvent(ConnectionEvent event) {
            if (event.state() == ConnectionEvent.LOGGED_IN) {
                startPing();
            } else if (event.isDisconnect()) {
                onDisconnected(event);
            }
            for (MessageListener l : m_listeners) {
                l.onEvent(event);
            }
        }
    }

    /** A request waiting for its reply; a timer fails it when none comes in time. */
    private class Pending {
        final BaseMessage request;
        final ResponseCallback callback;
        final ScheduledFuture<?> timer;
        volatile boolean subscription;

        Pending(BaseMessage request, ResponseCallback callback, long timeout, final String id) {
            this.request = request;
            this.callback = callback;
            this.timer = timeout > 0 ? s_timeouts.schedule(() -> {
                Pending p = m_pending.get(id);
                if (p == this && !subscription) {
                    m_pending.remove(id);
                    callback.onTimeout();
                }
            }, timeout, TimeUnit.MILLISECONDS) : null;
        }

        void cancel() {
            if (timer != null) {
                timer.cancel(false);
            }
        }
    }

    // --- session state ---------------------------------------------------------------------

    /** The allowed features of the session, as the server sent them. */
    public AllowedFeatures getReadOnlyState() {
        return m_features;
    }

    /** The telemetry of the app (screen, dialog and login events). */
    public TelemetryManager getConnectionStatus() {
        return m_telemetry;
    }

    public atws.shared.app.NotificationSettings getNotificationSettings() {
        return AppHolder.instance().getNotificationSettings();
    }

    // --- accounts --------------------------------------------------------------------------

    public AccountManager getAllocationHolder() {
        return AccountManager.instance();
    }

    /** What the session's data says of the selected account. */
    public requests.AccountRequest getAccountRequest() {
        return new requests.AccountRequest(m_selectedAccount);
    }

    /** Saves the alert (AlertsUtility.saveAlertWithEmail): a new one is activated too; the alerts list shows it, or what the server refused (the Trading Assistant's screen, with no list open). */
    public void saveAlert(final alert.AlertSpec spec) {
        final boolean created = spec.getId() == null;
        final alert.AlertSubmitter submitter = new alert.AlertSubmitter();
        submitter.submit(created, spec, new alert.AlertCallback() {
            @Override public void onSuccess() {
                AppLog.debug("alert saved: " + submitter.getAlertId());
                atws.shared.activity.alerts.AlertsSubscription alerts = AppHolder.instance().getActivityHolder().getAlertsSubscription();
                if (alerts != null && created) {
                    alerts.update(submitter.getAlertId(), true, false);
                } else if (alerts != null) {
                    alerts.getAlertsView().getModel().refresh();
                }
            }

            @Override public void onFailure() {
                AppLog.error("alert " + spec.getName() + " not saved: " + submitter.getError());
                atws.shared.activity.alerts.AlertsSubscription alerts = AppHolder.instance().getActivityHolder().getAlertsSubscription();
                if (alerts != null) {
                    alerts.getAlertsView().showError(submitter.getError());
                } else { // saved from the Trading Assistant: its screen shows it
                    atws.activity.mta.MtaActivity.showRefused(submitter.getError());
                }
            }
        });
    }

    public Account getSelectedAccount() {
        return m_selectedAccount;
    }

    public String getAccountId() {
        Account a = m_selectedAccount;
        return a != null ? a.getId() : null;
    }

    /** The account a sub-allocation chooser falls back to: the override, else the selected one. */
    public Account getAccountOverride() {
        return m_accountOverride != null ? m_accountOverride : m_selectedAccount;
    }

    /** The account used for single sign-on to the web pages: the first real account of the user. */
    public Account getSecondaryAccount() {
        List<Account> accounts = AccountManager.instance().getAccounts(Account.ACCOUNT);
        return accounts.isEmpty() ? m_selectedAccount : accounts.get(0);
    }

    public boolean hasPrimaryChooser() {
        return AccountManager.instance().getAccounts(Account.ACCOUNT).size() > 1 || AccountManager.instance().hasAllocationGroups();
    }

    public boolean isAccountChangePending() {
        return m_accountChangePending;
    }

    /**
     * Makes the account the selected one and tells the listeners; with sendRequest the server is
     * told too (its reply ends the pending change).
     */
    public void selectAccount(Account account, boolean sendRequest) {
        if (account == null || AppLog.areEqual(account, m_selectedAccount)) {
            return;
        }
        m_selectedAccount = account;
        if (sendRequest && isConnected()) {
            m_accountChangePending = true;
            MessageRequest request = new MessageRequest(MessageConstants.ACCOUNTS);
            request.add(FieldKeys.ACCOUNT_ID.create(account.getId()));
            sendMessage(request, new ResponseCallback() {
                @Override
                protected void onResponse(FeatureUpdateMessage message) {
                    m_accountChangePending = false;
                }

                @Override
                protected void onError(String error) {
                    m_accountChangePending = false;
                    super.onError(error);
                }
            });
        }
        for (AccountSelectionListener l : m_selectionListeners) {
            l.accountSelected(account);
        }
        for (AccountListener l : m_accountListeners) {
            l.accountSelected(account);
        }
    }

    public void addAccountListener(AccountSelectionListener listener) {
        if (!m_selectionListeners.contains(listener)) {
            m_selectionListeners.add(listener);
        }
        if (listener instanceof AccountChangeListener) {
            AccountManager.instance().addListener((AccountChangeListener) listener);
        }
    }

    public void addAccountListener(AccountListener listener) {
        if (!m_accountListeners.contains(listener)) {
            m_accountListeners.add(listener);
        }
    }

    public void removeAccountListener(AccountSelectionListener listener) {
        m_selectionListeners.remove(listener);
        if (listener instanceof AccountChangeListener) {
            AccountManager.instance().removeListener((AccountChangeListener) listener);
        }
    }

    public void removeAccountListener(AccountListener listener) {
        m_accountListeners.remove(listener);
    }

    /**
     * The session settings the server pushes after the login (message "af"): ALLOWED_FEATURES,
     * and optionally the client id, the logo address, whether the user must give consent and the
     * feature flags ("NAME=value;...").
     */
    private void onSessionSettings(FeatureUpdateMessage message) {
        AllowedFeaturesHandler.applyFeaturesUpdate(message);
        Integer clientId = FieldKeys.CLIENT_ID.get(message);
        if (clientId != null) {
            m_serverClientId = clientId;
        }
        String logo = FieldKeys.LOGO_URL.get(message);
        if (logo != null) {
            m_logoUrl = logo;
        }
        Boolean consent = FieldKeys.CONSENT.get(message);
        if (consent != null) {
            m_requiresConsent = consent;
        }
        utils.FeatureFlags.getInstance().update(new data.TextMap().parse(FieldKeys.FEATURE_FLAGS.get(message)));
    }

    /**
     * The server ends the session (message "lo"). With a redirect, MessageHandler switches servers;
     * without, the session is over: "competition" means another login of the same user took it,
     * "expired" that the session has expired.
     */
    private void onLogout(FeatureUpdateMessage message) {
        if (AppLog.isNotEmpty(FieldKeys.REDIRECT.get(message))) {
            return;
        }
        LoginCallback callback = m_loginCallback;
        boolean competition = "competition".equals(FieldKeys.COMMAND.get(message));
        boolean expired = "expired".equals(FieldKeys.COMMAND.get(message));
        m_disconnectReason = competition ? DisconnectReason.COMPETITION_CANCEL : expired ? DisconnectReason.AUTH_ERROR : DisconnectReason.REGULAR;
        AppLog.log("Control: logout from the server" + (competition ? " (competition)" : ""), true);
        m_telemetry.onLogout();
        Connection c = m_connection;
        if (c != null) {
            c.close();
        }
        resetSession();
        if (callback != null) {
            if (competition) {
                callback.onCompetition(FieldKeys.MESSAGE.get(message));
            } else {
                if (expired) {
                    // the login screen that follows tells it (LoginSubscription.showPendingError)
                    callback.onAuthError(getUserName(), new LoginTransport(ConnectionSettings.get(m_connectionType).host()));
                }
                callback.onSessionEnd();
            }
        }
    }

    public Integer getServerClientId() {
        return m_serverClientId;
    }

    public String logoUrl() {
        return m_logoUrl;
    }

    public boolean requiresConsent() {
        return m_requiresConsent;
    }

    /** The token of the login session, or null before a login. */
    public SessionToken getTokenInfo() {
        return AuthSession.getSessionToken();
    }

    /** The first "session" link as "caption|url", shown before the links arrive; null when unknown. */
    public String getLoginSession() {
        LinkItem link = LinksCache.getInstance().getFirstLink("session");
        return link != null ? link.getCaption() + "|" + link.getUrl() : null;
    }

    public AppSession getSession() {
        return AppHolder.instance().getSession();
    }

    /** The provider's help links and phone numbers: the "about" links, the phones among them apart. */
    public void requestPrivateLabelInfo(final callback.PrivateLabelInfoCallback callback) {
        LinksCache.getInstance().requestLinks("about", new links.LinksCallback() {
            @Override public void onLinks(Map<String, List<LinkItem>> byType) {
                List<LinkItem> links = new ArrayList<>();
                List<LinkItem> phones = new ArrayList<>();
                List<LinkItem> about = byType.get("about");
                for (LinkItem l : about != null ? about : new ArrayList<LinkItem>()) {
                    (l.isPhone() ? phones : links).add(l);
                }
                callback.onPrivateLabelInfo(links, phones);
            }

            @Override public void onError(String error) {
                callback.onFailed(error);
            }
        });
    }

    public synchronized StudyDataLoader getStudyDataLoader() {
        if (m_studyDataLoader == null) {
            m_studyDataLoader = new StudyDataLoader();
        }
        return m_studyDataLoader;
    }

    public synchronized TaskQueue getUiThreadRunner() {
        if (m_uiThreadRunner == null) {
            m_uiThreadRunner = new TaskQueue("ui runner");
        }
        return m_uiThreadRunner;
    }

    public synchronized RefreshScheduler refreshScheduler() {
        if (m_refreshScheduler == null) {
            m_refreshScheduler = new RefreshScheduler();
        }
        return m_refreshScheduler;
    }

    public AlertSource createMetricsCollector() {
        return new AlertSource();
    }

    /**
     * The server's account list (message "ac", field ACCOUNT repeated): the accounts of the
     * session; the first becomes the selected one if none is.
     */
    private void onAccounts(FeatureUpdateMessage message) {
        List<Account> accounts = new ArrayList<Account>();
        List<String> manualTime = message.getBlock().getAll(FieldKeys.HAS_MANUAL_ORDER_TIME_UI.getKey());
        for (String id : message.getBlock().getAll(FieldKeys.ACCOUNT.getKey())) {
            Account a = new Account(id, id, Account.ACCOUNT | Account.MAIN);
            a.setManualOrderTime(accounts.size() < manualTime.size() && "1".equals(manualTime.get(accounts.size())));
            accounts.add(a);
        }
        AccountManager.instance().setAccounts(accounts);
        if (m_selectedAccount == null && !accounts.isEmpty()) {
            selectAccount(accounts.get(0), false);
        }
    }

    // --- market data records ---------------------------------------------------------------

    /** The record of a contract (by "conid@exchange"), made on first use. */
    public OrderRecord findRecord(ActivityModel model) {
        String key = model.getConidExchange();
        OrderRecord r = m_records.get(key);
        if (r == null) {
            r = new OrderRecord(model, key);
            OrderRecord old = m_records.putIfAbsent(key, r);
            if (old != null) {
                r = old;
            }
        }
        return r;
    }

    /**
     * The record of a contract by "conid@exchange", or by conid alone: the conid's record held under an exchange (a market
     * data record, else a quote session's), else one made under the bare id, which never shadows those.
     */
    public OrderRecord findContractByConid(String conidExchange) {
        if (conidExchange.indexOf('@') < 0) {
            List<OrderRecord> held = new ArrayList<OrderRecord>(m_records.values());
            held.addAll(m_quoteSessionOf.values());
            for (OrderRecord r : held) {
                if (conidExchange.equals(r.getConid()) && !conidExchange.equals(r.getKey())) {
                    return r;
                }
            }
        }
        return findRecord(new ActivityModel(conidExchange));
    }

    public OrderRecord findContractWithType(ActivityModel model, String legsPosition) {
        OrderRecord r = findRecord(model);
        r.setLegsPosition(legsPosition);
        return r;
    }

    public OrderRecord getContractDetails(String conidExchange) {
        return findContractByConid(conidExchange);
    }

    /** Subscribes each record marked subscribed to its market data (the others were cancelled); updates flow into the records. */
    public void requestSnapshots(List<OrderRecord> records) {
        for (OrderRecord r : records) {
            if (r != null && r.isSubscribed()) {
                r.subscribe(null, false);
            }
        }
    }

    /** One snapshot of a contract's market data; the record tells the listener when it arrived. */
    public void requestSnapshotCommand(String conidExchange, ResultListener listener) {
        OrderRecord r = findContractByConid(conidExchange);
        r.requestSnapshot(listener);
    }

    /** The record a snapshot of the contract fills: its quote session's, else the contract's record. */
    public OrderRecord getSnapshotRecord(String conidExchange) {
        OrderRecord session = m_quoteSessionOf.get(conidExchange);
        return session != null ? session : findContractByConid(conidExchange);
    }

    /** A snapshot of the contract's quote for the model (see requestSnapshotWithCallbacks). */
    public void requestSnapshot(String conidExchange, atws.shared.model.OrderModel model, MarketDataUtils state) {
        requestSnapshotWithCallbacks(conidExchange, model == null ? null : model::updateFromRecord, state);
    }

    /** The screen of the contract's quote session closed: the session ends. */
    public void requestSnapshotById(String conidExchange) {
        OrderRecord session = m_quoteSessionOf.remove(conidExchange);
        if (session != null) {
            m_quoteSessions.setSessionHandlers(session, null, null);
        }
    }

    /**
     * The contract's quote for a screen that shows it (a snapshot): a quote session (QsSessionManager)
     * of the contract, made on first use, tells the listener of its values.
     */
    public void requestSnapshotWithCallbacks(String conidExchange, ResultListener listener, MarketDataUtils state) {
        OrderRecord session = m_quoteSessionOf.get(conidExchange);
        if (session == null) {
            session = m_quoteSessions.openSession(conidExchange);
            m_quoteSessionOf.put(conidExchange, session);
        }
        session.setState(state);
        if (!m_quoteSessions.setSessionHandlers(session, listener, state)) {
            session.refresh(true);
        }
    }

    /** Asks again for the market data of every subscribed record (e.g. after a pause). */
    public void requestAllMarketData() {
        if (m_marketDataPaused) {
            return;
        }
        for (OrderRecord r : m_records.values()) {
            r.refresh(true);
        }
        m_quoteSessions.updateAll(true);
    }

    public void setMarketDataPaused(boolean paused) {
        m_marketDataPaused = paused;
    }

    /** Forgets the halted state of every contract. */
    public void clearHaltedContracts() {
        for (OrderRecord r : m_records.values()) {
            r.setHalted(false);
        }
    }
}
