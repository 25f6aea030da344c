package atws.shared.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import account.Account;
import app.control.Control;

import atws.shared.activity.watchlist.WatchlistState;
import atws.shared.connection.ConnectionManager;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentStorage;
import callback.ActivityCallback;
import credentials.LoginCredentials;
import login.params.LoginParameters;

/**
 * Holds the Application and the app-wide objects that the shared code asks for. The app (atws.app.AppInstance)
 * supplies what only it knows: its activity classes and the session it runs. Tracks the resumed activity and
 * whether the app is in the foreground.
 */
public abstract class AppHolder implements Application.ActivityLifecycleCallbacks {

    private static AppHolder s_instance;
    private volatile atws.shared.activity.alerts.AlertsSubscription m_alertsSubscription;

    private final Application m_application;
    private final AppSession m_session = new AppSession();
    private final ConnectionManager m_connectionManager = new ConnectionManager();
    private final NotificationSettings m_notificationSettings = new NotificationSettings();
    private WeakReference<Activity> m_currentActivity = new WeakReference<>(null);
    private Class<? extends Activity> m_previousActivityClass;
    private int m_startedActivities;
    private volatile boolean m_exiting;
    private Map<String, String> m_suppressed;
    private Map<String, String> m_dismissed;

    protected AppHolder(Application application) {
        m_application = application;
        s_instance = this;
        application.registerActivityLifecycleCallbacks(this);
    }

    public static AppHolder instance() {
        return s_instance;
    }

    public Application getApplication() {
        return m_application;
    }

    public Context getContext() {
        return m_application;
    }

    /** The resumed activity, or the last one resumed while none is. */
    public Class<? extends Activity> previousActivityClass() {
        return m_previousActivityClass;
    }

    /** Delayed market data stands in where the user has no real-time data. */
    public boolean isDelayedDataMode() {
        return Control.getInstance().getReadOnlyState().hasFeature(app.control.AllowedFeatures.allowAutoDelayed);
    }

    public abstract Class<? extends Activity> legsWatchlistActivity();

    public Activity getCurrentActivity() {
        return m_currentActivity.get();
    }

    public boolean isInBackground() {
        return m_startedActivities == 0;
    }

    public boolean isExiting() {
        return m_exiting;
    }

    public void setExiting(boolean exiting) {
        m_exiting = exiting;
    }

    public AppSession getSession() {
        return m_session;
    }

    public ConnectionManager getConnectionManager() {
        return m_connectionManager;
    }

    public NotificationSettings getNotificationSettings() {
        return m_notificationSettings;
    }

    public PersistentStorage getStorage() {
        return PersistentStorage.instance();
    }

    public boolean isFileLoggingEnabled() {
        return PersistentSettings.instance != null && PersistentSettings.instance.isLogEnabled();
    }

    /** Remembers whether market data of the request type is available on the exchange. */
    public void setDataAvailability(String requestType, String exchange, boolean available) {
        PersistentSettings.instance.putBoolean("DATA_AVAILABILITY." + requestType + "." + exchange, available);
    }

    /** Whether the user chose already about market data of the request type on the exchange. */
    public boolean hasDataAvailability(String requestType, String exchange) {
        return PersistentSettings.instance.contains("DATA_AVAILABILITY." + requestType + "." + exchange);
    }

    /** Ids of the dialogs the user chose not to see again ("don't show again"); persist() stores changes. */
    public synchronized Map<String, String> getSuppressedMap() {
        if (m_suppressed == null) {
            m_suppressed = load("SUPPRESSED_DIALOGS");
        }
        return m_suppressed;
    }

    /** Ids of the one-time messages the user dismissed; persist() stores changes. */
    public synchronized Map<String, String> getDismissedMap() {
        if (m_dismissed == null) {
            m_dismissed = load("DISMISSED_MESSAGES");
        }
        return m_dismissed;
    }

    private static Map<String, String> load(String key) {
        Map<String, String> map = new HashMap<>();
        for (String id : PersistentSettings.instance.getString(key, "").split(";")) {
            if (!id.isEmpty()) {
                map.put(id, "");
            }
        }
        return map;
    }

    /** Stores the dialog choices (the other settings are written as they change). */
    public synchronized void persist() {
        if (m_suppressed != null) {
            PersistentSettings.instance.putString("SUPPRESSED_DIALOGS", String.join(";", m_suppressed.keySet()));
        }
        if (m_dismissed != null) {
            PersistentSettings.instance.putString("DISMISSED_MESSAGES", String.join(";", m_dismissed.keySet()));
        }
    }

    /** The account selected for the screens. */
    /** A read-only session must log in with full access before it trades. */
    public boolean isFullAuthRequired() {
        return Control.getInstance().getReadOnlyState().isReadOnlyAccess();
    }

    public Account getAccount() {
        return Control.getInstance().getSelectedAccount();
    }

    // what the app supplies
    public abstract String getUserName();
    public abstract Throwable getLastError();
    public abstract boolean isReadOnlyAccessAllowed();
    public abstract boolean isReadOnly(ActivityCallback action);
    public abstract void execute(ActivityCallback action);
    /** A dialog's action (the login dialogs' retry) runs on the main thread after the click that asked for it. */
    public void execute(Runnable action) {
        AccountInfo.post(action);
    }
    public abstract void login(LoginCredentials credentials);
    public abstract LoginParameters loginParameters();
    public abstract WatchlistState getWatchlistState();
    public abstract void refresh();
    public abstract void openUrl(String url, boolean inApp);
    /** Opens links (openUrl): the app itself. */
    public AppHolder getLinkOpener() { return this; }
    /** Leads a screen's links to the app's own screens: the app itself. */
    public AppHolder getNavigator() { return this; }
    /** Opens the login screen from the screen (a login link; destination -1: the screen's default). */
    public void navigate(Activity from, int destination) {
        from.startActivity(new android.content.Intent(from, loginActivity()));
    }
    public abstract void openBulletins(Activity activity, int bulletinId);
    /** The session's services (the bulletins, ...): the app itself supplies them. */
    public AppHolder services() { return this; }
    public abstract atws.shared.bulletins.BulletinsHandler bulletinsHandler();
    /** The app's screens by role, and the ones open: the app itself knows them. */
    public AppHolder getNavigation() { return this; }
    public AppHolder getActivityHolder() { return this; }
    public abstract Class<? extends Activity> getOrderActivity();
    public abstract boolean isAlertsEnabled();
    /** The alerts list's subscription while it is subscribed. */
    public atws.shared.activity.alerts.AlertsSubscription getAlertsSubscription() { return m_alertsSubscription; }
    public void setAlertsSubscription(atws.shared.activity.alerts.AlertsSubscription subscription) { m_alertsSubscription = subscription; }
    public abstract void openFyi(Activity activity, boolean fromMenu);
    public abstract void openTwsPush(Activity activity, boolean fromMenu);
    public abstract void startMigration(Activity activity, boolean fromLanding);

    public abstract Class<? extends Activity> loginActivity();
    public abstract Class<? extends Activity> mainActivity();
    public abstract Class<? extends Activity> homeActivity();
    public abstract Class<? extends Activity> quotesActivity();
    public abstract Class<? extends Activity> ordersTradesActivity();
    public abstract Class<? extends Activity> portfolioActivity();
    public abstract Class<? extends Activity> accountActivity();
    public abstract Class<? extends Activity> contractDetailsActivity();
    public abstract Class<? extends Activity> orderEditActivity();
    public abstract Class<? extends Activity> alertsActivity();
    public abstract Class<? extends Activity> contractRedirectActivity();
    public abstract Class<? extends Activity> optionExerciseActivity();
    public abstract Class<? extends Activity> bookTraderActivity();
    public abstract Class<? extends Activity> taxOptimizerActivity();
    public abstract Class<? extends Activity> webActivity();
    public abstract Class<? extends Activity> ibBotActivity();
    public abstract Class<? extends Activity> newsActivity();
    public abstract Class<? extends Activity> videoActivity();
    public abstract Class<? extends Activity> calendarActivity();
    public abstract Class<? extends Activity> mtaActivity();
    public abstract Class<? extends Activity> scannersActivity();
    public abstract Class<? extends Activity> newScannerActivityClass();
    public abstract Class<? extends Activity> searchSettingsActivity();

    /** Called when the first activity starts after the app was in the background. */
    protected void onForeground() {
    }

    /** Called when the last started activity stops. */
    protected void onBackground() {
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override public void onActivityStarted(Activity activity) {
        if (m_startedActivities++ == 0) {
            onForeground();
        }
    }

    @Override public void onActivityResumed(Activity activity) {
        Activity current = m_currentActivity.get();
        if (current != null && current != activity) {
            m_previousActivityClass = current.getClass();
        }
        m_currentActivity = new WeakReference<>(activity);
        Control.getInstance().getConnectionStatus().onActivityOpened(activity);
    }

    @Override public void onActivityPaused(Activity activity) {
        Control.getInstance().getConnectionStatus().onActivityClosed(activity);
    }

    @Override public void onActivityStopped(Activity activity) {
        if (m_startedActivities > 0 && --m_startedActivities == 0) {
            onBackground();
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override public void onActivityDestroyed(Activity activity) {
        if (m_currentActivity.get() == activity) {
            m_currentActivity = new WeakReference<>(null);
        }
    }
}
