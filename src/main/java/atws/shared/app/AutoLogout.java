/*
 * Decides what happens to the session while the app is in the background: either drop the
 * connection after a timeout of seconds and restore it later, or log out after a timeout of
 * minutes. startBackground picks the path, dropConnection closes the connection and sets
 * DROP_CONNECTION, and scheduleTimer arms a LogoutTimer that logs out or tries token auth.
 * onStopped ends the background period and restores a dropped connection on the WorkerThread. The
 * static state is shared with LogoutTimer and TokenAuthCallback and written from several threads.
 */
package atws.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import utils.DebugLogger;
import atws.shared.auth.token.TokenDefaults;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentStorage;
import com.connection.connect.Connection;
import app.control.Control;
import login.LoginResponse;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Logic for automatic connection drop and logout while the application is in background.
 */
public class AutoLogout extends AutologoutBase {

  final static DebugLogger LOG = new DebugLogger("Autologout: ");
  /**
   * Moves from NONE to DROP_CONNECTION, then WAITING_FOR_TOKEN_CONFIRMATION, then back to NONE or
   * to a logout state; reset() returns it to NONE.
   */
  static volatile LogoutState state = LogoutState.NONE;

  /**
   * Set when a dropped connection is being restored; read and cleared by consumeTokenFlag().
   */
  static final AtomicBoolean tokenRequested = new AtomicBoolean(false);
  /**
   * Makes launchLogin start the login screen once; only reset() clears it.
   */
  private static volatile boolean loginIntentSent = false;
  /**
   * Null means TokenDefaults.DEFAULT_TIMEOUT_MINUTES is used.
   */
  public static Integer tokenTimeoutMinutes = null;
  /**
   * Null means the server timeout from the last login response is used.
   */
  public static Integer timeoutSeconds = null;

  /**
   * True from startBackground until onStopped; dropIfBackground checks it again because it may
   * turn false before the posted task runs.
   */
  private static volatile boolean running;
  /**
   * Set by enableLongTimeout and cleared by the next startDropTimer, so the five-minute minimum
   * applies to one drop timer only.
   */
  private static boolean longTimeout;
  private int serverTimeoutSeconds;

  public static LogoutState getState() {
    return state;
  }

  /**
   * DROP_CONNECTION and WAITING_FOR_TOKEN_CONFIRMATION are in progress but not logged out.
   */
  public static boolean isLoggedOut() {
    return state == LogoutState.TIMEOUT_LOGOUT || state == LogoutState.OTHER_LOGOUT;
  }

  /** The session is being logged out or its connection dropped (the app is in the background). */
  public static boolean inProgress() {
    return state != LogoutState.NONE;
  }

  public static void reset() {
    state = LogoutState.NONE;
    loginIntentSent = false;
  }

  public static void setState(LogoutState state) {
    AutoLogout.state = state;
  }

  private static Control getAccount() {
    return Control.getInstance();
  }

  private static AppSettings getSession() {
    return AppSettings.instance();
  }

  private static boolean hasActiveAccount() {
    return getAccount() != null && getAccount().isForceLogin();
  }

  private static Application getApplication() {
    return AppHolder.instance().getApplication();
  }

  private static PersistentStorage getPersistentStorage() {
    return AppHolder.instance().getStorage();
  }

  /**
   * Posts a connection drop while in background.
   * Returns whether it was posted.
   */
  public boolean scheduleDelayedDrop() {
    if (!running) {
      return false;
    }

    AccountInfo.post(this::dropIfBackground);
    return true;
  }

  private void dropIfBackground() {
    if (!running) {
      return;
    }

    // Pending work of the base class is cancelled before the new drop timer starts.
    cancelPending();

    startDropTimer(false, "Connection down while being in background");
  }

  /**
   * Analyses account and settings when the application goes to background and starts the matching timer.
   */
  public synchronized void startBackground() {
    running = true;

    // running is set before this return, so an already scheduled timer keeps going and later drops
    // still pass their running check.
    if (isScheduled()) {
      return;
    }

    AppSettings settings = getSession();
    // No timer for a force-login account, missing or disabled settings, or internal builds.
    if (hasActiveAccount() || settings == null || settings.isDisabled() || Control.isInternalBuild()) {
      return;
    }

    Connection connection = getAccount().getConnection();
    if (connection != null && settings.hasTimeout() && getAccount().getReadOnlyState() != null && getAccount().getReadOnlyState().isEnabled()) {
      // delayUi follows connection.isConnected(): a live connection is dropped after the timeout,
      // a dead one at once.
      startDropTimer(connection.isConnected(), "Connection dropped by timer");
      return;
    }

    // Otherwise the plain logout timer is armed with nothing elapsed.
    scheduleTimer(settings, 0);
  }

  public void onLogin(LoginResponse response) {
    serverTimeoutSeconds = response.getServerTimeout();
    // A login finishing while in background with nothing scheduled starts background handling now;
    // a non-NONE state means a drop or logout is already under way.
    if (running && !isScheduled() && state == LogoutState.NONE) {
      LOG.log("Logged in in paused state!", true);
      startBackground();
    }
  }

  /**
   * Analyse settings and decide whether we need a logout timer.
   */
  private void scheduleTimer(AppSettings settings, long elapsed) {
    LogoutTimer timerAction = new LogoutTimer(this, settings);
    if (settings.isTokenLogin() || settings.isTokenRegistered()) {
      // Delay is minutes minus time already spent: 15 minutes after a 30 000 ms drop gives 900 000
      // − 30 000 = 870 000 ms. Settings with neither token nor timeout arm no timer.
      scheduleAction(getTimeoutMinutes() * 60000L - elapsed, timerAction);
    } else if (settings.hasTimeout()) {
      scheduleAction(getTimeoutMinutes() * 60000L - elapsed, timerAction);
    }
  }

  /**
   * Drops the connection now or schedules the drop after the computed timeout.
   */
  private void startDropTimer(boolean delayUi, String info) {
    // Computed before longTimeout is cleared, so the long minimum still applies to this timer.
    final long rollbackIn = computeTimeoutMillis();
    longTimeout = false;
    LOG.log("Connection drop timer set for " + (rollbackIn / 1000) + " sec", true);

    if (delayUi) {
      // The drop and onTimeout both fire after rollbackIn; without delayUi the drop is immediate
      // and rollbackIn only shortens the logout timer.
      scheduleAction(rollbackIn, () -> dropDelayed(rollbackIn, info));
      AccountInfo.postDelayed(this::onTimeout, rollbackIn);
    } else {
      dropConnection(rollbackIn, info);
    }
  }

  private void dropDelayed(long rollbackIn, String info) {
    dropConnection(rollbackIn, info);
  }

  private void dropConnection(long rollbackIn, String info) {
    // A repeated drop returns early so a second logout timer is not armed.
    if (state == LogoutState.DROP_CONNECTION) {
      LOG.log("Connection is already dropped", true);
      return;
    }
    state = LogoutState.DROP_CONNECTION;
    LOG.log(info, true);

    AppHolder.instance().getConnectionManager().close();
    AppSettings settings = getSession();
    if (!settings.isDropBlocked()) {
      // rollbackIn is passed as time elapsed, so the logout deadline counts from when the drop
      // timer began.
      scheduleTimer(settings, rollbackIn);
    }
    AppSettings.instance().getStore().flush();

    WorkerThread.getInstance().post(AutoLogout::stopTimer);
  }

  private static void stopTimer() {
    getAccount().getConnection().close();
  }

  private long computeTimeoutMillis() {
    // With timeoutSeconds null and a 30 s server timeout this is 30 000 ms; with longTimeout,
    // max(300 000, 30 000) = 300 000; with both zero, 4000 ms.
    long secToMillis = TimeUnit.SECONDS.toMillis(timeoutSeconds != null ? timeoutSeconds : serverTimeoutSeconds);
    if (longTimeout) {
      secToMillis = Math.max(5 * 60 * 1000, secToMillis);
    }
    return secToMillis != 0 ? secToMillis : 4000;
  }

  public static void enableLongTimeout() {
    longTimeout = true;
  }

  static boolean canDropWithToken(AppSettings settings) {
    // Token auth needs a timeout, no drop block, a stored token and a valid token store.
    return settings.hasTimeout() && !settings.isDropBlocked() && getPersistentStorage().hasToken() && getPersistentStorage().getTokenStore().isValid();
  }

  static boolean canDropWithReadOnly(AppSettings settings) {
    return settings.hasTimeout() && settings.isReadOnlyAuthAllowed();
  }

  /**
   * Restores a dropped connection, or pings after a pause longer than five seconds.
   */
  @Override
  public void onStopped() {
    // Both this and the elapsed time are read before super.onStopped() runs.
    boolean wasLoggedIn = isScheduled();
    running = false;

    final long ago = getElapsedMillis();
    super.onStopped();

    if (state == LogoutState.DROP_CONNECTION) {
      // Set before the restore so the restored session finds the flag through consumeTokenFlag.
      tokenRequested.set(true);
      restoreState();

    } else if (wasLoggedIn && ago > 5000) {
      // Without a drop, a ping is sent only if a timer was scheduled and more than 5000 ms passed.
      Control.getInstance().triggerPing();
    }
  }

  /**
   * Resets the state and restores the connection on the worker thread.
   */
  final void restoreState() {
    // State is cleared on the caller's thread before the restore is queued.
    state = LogoutState.NONE;
    WorkerThread.getInstance().post(AutoLogout::restoreSession);
  }

  private static void restoreSession() {
    // RESTORE is sent only when the connection is not already up.
    if (!getAccount().getConnection().isConnected()) {
      getSession().send(Connection.create(null, "RESTORE", 0));
    }
  }

  static boolean consumeTokenFlag() {
    // getAndSet hands each set flag to exactly one caller.
    return tokenRequested.getAndSet(false);
  }

  private static Intent createLoginIntent() {
    Intent loginActivity = new Intent(getApplication(), AppHolder.instance().loginActivity());
    // NEW_TASK lets the intent start from the Application context; CLEAR_TOP brings the login
    // activity to the top of its task.
    loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    loginActivity.setAction(Intent.ACTION_MAIN);
    // a remembered paid user logs in again with the stored token (LoginActLogic.tryAutoLogin)
    loginActivity.putExtra("atws.paid.auto.login", true);
    return loginActivity;
  }

  public static void launchLogin(Context context, Intent intent) {
    if (!loginIntentSent) {
      // Only launch the login screen once.
      loginIntentSent = true;
      Intent loginActivity = createLoginIntent();

      if (intent != null) {
        // The caller's intent travels with the login intent under this extra.
        loginActivity.putExtra("atws.activity.login.startIntent", intent);
      }

      context.startActivity(loginActivity);
    }
  }

  public static void launchLogin(Context context) {
    launchLogin(context, null);
  }

  /* Returns the logout timeout in minutes */
  public static int getTimeoutMinutes() {
    return tokenTimeoutMinutes == null ? (int) TokenDefaults.DEFAULT_TIMEOUT_MINUTES : tokenTimeoutMinutes;
  }

  public enum LogoutState {
    NONE,
    TIMEOUT_LOGOUT,
    OTHER_LOGOUT,
    DROP_CONNECTION,
    WAITING_FOR_TOKEN_CONFIRMATION
  }
}
