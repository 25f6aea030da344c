/*
 * Runs the login and reconnect flow as one long-lived subscription built from nested states. Each
 * state puts a progress view, an auth screen, a confirm or message dialog, or a navigation step on
 * the bound activity. The connection layer drives it through the LoginCallback methods. Challenge
 * callbacks pause the auth timeout, store the AuthProcessor in the LoginManager and start
 * TwoFactorState, which chooses an SDSA screen, a landing or AuthenticationState; errors pass
 * through handleLoginError into ErrorState. A successful onLogin handles the upgrade type, then
 * chains the columns descriptor, paper settings, session services, watchlist sync, logo, mobile
 * tour and homepage preload steps before finishLogin refreshes NavMenuState. initStates must run
 * before any state field is used.
 */
package atws.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.account.AccountActivity;
import atws.activity.base.ActivityCollapser;
import atws.activity.base.ActivityTracker;
import atws.activity.base.BaseActivity;
import atws.activity.base.ServiceActivity;
import atws.activity.columnchooser.WebAppColumnsDescriptorDownloadPayload;
import atws.activity.config.ConfigurationActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.landing.IbKeyLandingActivity;
import atws.activity.links.MobileTourActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.login.AuthActivity;
import atws.activity.login.AuthenticatingActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.login.LoginActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.pdf.PdfContractActivity;
import atws.activity.pdf.PdfController;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.activity.webdrv.restapiwebapp.RestWebAppSsoParamsMgr;
import atws.config.ConfigItemsHelper;
import atws.ibkey.sdsa.SdsaIntents;
import atws.shared.activities.ActivityWatcher;
import atws.shared.activities.ForegroundTracker;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.CollapseCallback;
import atws.shared.activity.base.PaperSettingsMigration;
import atws.shared.activity.base.SubscriptionMgr;
import atws.shared.activity.login.LanguageManager;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.activity.login.LoginStateProvider;
import atws.shared.activity.table.ExportListener;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.activity.ui.ActivityDecorator;
import atws.shared.app.AccountInfo;
import atws.shared.app.AutoLogout;
import com.connection.auth2.CertificateChecker;
import atws.shared.app.DemoEmailState;
import atws.shared.app.DisconnectTracker;
import atws.activity.login.LoginCallback;
import atws.shared.app.LoginFlags;
import atws.shared.app.LoginManager;
import atws.shared.app.ProgressMode;
import atws.shared.app.SessionStateHolder;
import atws.shared.app.WorkerThread;
import atws.shared.auth.AuthLogic;
import atws.shared.auth.DsaAuthUtil;
import atws.shared.auth.token.TokenAuthDialog;
import atws.shared.auth.token.TokenAuthUtils;
import atws.shared.bulletins.BulletinsHandler;
import atws.shared.chart.ChartDataCache;
import atws.shared.dialog.LoginProgressDialog;
import atws.shared.dialog.ReasonProgressDialog;
import atws.shared.download.RemoteFileClient;
import atws.shared.persistent.PersistentFlags;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.TextProgressBar;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistManager;

import cache.SessionCache;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthState;
import com.connection.auth2.AuthUtils;
import com.connection.auth2.GridChallengeRequest;
import com.connection.auth2.LoginTransport;
import com.connection.auth2.PermanentTokenRequest;
import com.connection.auth2.SecondFactorChallenge;
import com.connection.auth2.SecondFactorSelectionRequest;
import com.connection.auth2.TokenChallengeRequest;
import com.connection.auth2.TokenType;
import com.connection.connect.ConnectionEvent;
import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionSettings;
import com.connection.connect.ConnectionType;
import com.connection.errors.ConnectionError;
import com.connection.thread.NamedThread;
import com.ib.auth.SecondFactorDevice;

import control.ConnectionErrors;
import app.control.Control;
import app.control.DisconnectReason;
import app.control.LinksCache;
import app.control.LoginError;
import app.control.LoginTelemetryManager;

import files.FileLoader;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import json.JsonCallback;

import linkmodel.LinkItem;
import links.LinksCallback;

import utils.AppLog;

import credentials.LoginCredentials;
import login.LoginResponse;
import login.ReconnectListener;
import login.UpgradeTypes;

import messages.FeatureUpdateMessage;

import notices.ReconnectNotice;

import org.json.JSONObject;

import refresh.RefreshScheduler;

import text.TemplateFormatter;

import webapp.WebAppComponentType;
import webapi.WebAppRequest;

/**
 * Subscription that drives the login and reconnect flow.
 */
public class LoginSubscription extends ActivityBase<Activity> implements LoginCallback {

    /**
     * Answers the login-mode questions (read-only, full auth, PDF, live, token) and provides the
     * session hooks: prepareNavigation, startSessionServices, stopSessionServices, onLoginStarted
     * and onLoginCompleted.
     */
    private final AppInstance appController;
    /**
     * Registered with Control on every onLogin. It is restored onto an activity when one binds and
     * allows async dialog recreation, released on unbind, and cleared by resetLoginFlow; it also
     * shows the reconnect notice.
     */
    private final AsyncDialogHandler dialogHandler;
    /**
     * Follows the same lifecycle as dialogHandler: registered on onLogin, restored on bind,
     * released on unbind and cleared in resetLoginFlow.
     */
    private final WebDialogHandler webDialogHandler;
    private final BulletinsHandler sharedState;
    private final LoginEventsListener loginEventsListener;
    /**
     * Reset by resetLoginFlow and registered with Control on each onLogin, so every session starts
     * from an empty holder.
     */
    private final SessionStateHolder stateHolder;

    /**
     * Built with the subscription, unlike the other states, so initStates does not replace it. It
     * is only used for the "n" upgrade type.
     */
    private DailyCheckState dailyCheckState = new DailyCheckState();
    /**
     * Set to true by resetLoginFlow when the login screen is not on top. Nothing here sets it back
     * to false; that is left to setLoggingIn callers.
     */
    private boolean loggingIn = false;
    
    /**
     * Package-private: AppInstance builds the subscription and must call initStates before the
     * flow starts, because every state field except dailyCheckState stays null until then.
     */
    LoginSubscription(AppInstance appController) {
        super(SubscriptionMgr.SubscriptionKey.LOGIN);
        this.appController = appController;
        dialogHandler = new AsyncDialogHandler(this);
        webDialogHandler = new WebDialogHandler(this);
        loginEventsListener = new LoginEventsListener();
        sharedState = new BulletinsHandler(this);
        stateHolder = new SessionStateHolder();

        // Forwards each certificate problem to the LoginManager's certificate handler.
        // loginManager is already set when this runs, because Java runs field initializers before
        // the constructor body.
        CertificateChecker.setListener(new CertificateChecker.Listener() {
            @Override public void onCertificateProblem(String hostName, final X509Certificate certificate, final String issueDescr) {
                AppLog.debug("certificateProblem for hostName=" + hostName + ", show CertificateProblem dialog.\nCertificate=" + certificate);
                loginManager.certificateHandler().onCertificateProblem(hostName, certificate, issueDescr);
            }
        });
    }

    /**
     * Returns the processor stored by showAuthDialog. It is null before any challenge and after
     * submitAuthResponse, onB2fRo or initStates clear it.
     */
    public AuthProcessor getAuthProcessor() {
        return loginManager.authProcessor();
    }

    public AsyncDialogHandler getDialogHandler() {
        return dialogHandler;
    }

    public WebDialogHandler getWebDialogHandler() {
        return webDialogHandler;
    }

    @Override public BulletinsHandler getBulletinsHandler() {
        return sharedState;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    @Override public LoginCredentials getConnectionParams() {
        return connectionParams;
    }

    @Override public SessionStateHolder getStateHolder() {
        return stateHolder;
    }

    public void setLoggingIn(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    private void setAuthProcessor(AuthProcessor authProcessor) {
        loginManager.setAuthProcessor(authProcessor);
    }

    private static PersistentSettings getPersistentSettings() {
        return PersistentSettings.instance;
    }

    private static Control getAppInstance() {
        return Control.getInstance();
    }

    /**
     * A PDF build treats PdfContractActivity as its login screen. isLoginScreenShown, NavMenuState
     * and createMessageIntent all depend on this choice.
     */
    public static Class<? extends Activity> getLoginActivityClass() {
        return Control.isPdfBuild() ? PdfContractActivity.class : LoginActivity.class;
    }

    @Override
    public SubscriptionMgr.LifePolicy lifePolicy() {
        // The subscription outlives every activity change, so its states and pending messages
        // survive while screens come and go.
        return SubscriptionMgr.LifePolicy.KEEP_FOREVER;
    }

    /**
     * Holds the pending AuthProcessor, the transport, the auth listener and the demo email state;
     * this subscription serves as both of its constructor arguments.
     */
    private final LoginManager loginManager = new LoginManager(this, this);

    /**
     * True when no state is set, or when the current state is not one of the five login-flow
     * states. The message, error, confirm, upgrade, logout and export states therefore count as
     * outside the login.
     */
    public boolean isNotInLoginState() {
        ActivityBase<Activity>.State acc = state();
        return acc == null || (acc != navMenuState && acc != twoFactorState && acc != authenticationState && acc != landingState && acc != progressDialogState);
    }

    /**
     * Shows the text stored by onAuthError or onConnectionEvent. An empty or null value shows
     * nothing.
     */
    public void showPendingError() {
        if (AppLog.isNotEmpty(pendingErrorMessage)) {
            // a session the server ended as expired: the screen tells it in the session-expired dialog
            if (TemplateFormatter.get(TemplateFormatter.SESSION_EXPIRED).equals(pendingErrorMessage) && activity() != null) {
                LoginDialogs.createSessionExpiredDialog(activity()).display();
            } else {
                messageState.showMessage(pendingErrorMessage);
            }
            // Cleared after display, so each stored error appears at most once.
            pendingErrorMessage = null;
        }
    }


    @Override protected void cleanup() {
    }

    /**
     * Reports the authentication error and stores a message to show later.
     */
    @Override public void onAuthError(String user, LoginTransport transport) {
        AppLog.warning("authError: " + user);
        DisconnectTracker.onDisconnect(DisconnectReason.AUTH_ERROR, true, LoginError.UNKNOWN, transport);
        // showPendingError opens the session-expired dialog only when the stored text equals the
        // plain SESSION_EXPIRED text. Any other text, including the read-only variant if it
        // differs, goes to messageState instead.
        pendingErrorMessage = TemplateFormatter.get(appController.isReadOnlyLogin() ? TemplateFormatter.SESSION_EXPIRED_READ_ONLY : TemplateFormatter.SESSION_EXPIRED);
    }

    /**
     * All of these states are created in initStates and are null until it runs. A second
     * initStates replaces them with fresh instances.
     */
    private ProgressDialogState progressDialogState;
    private LandingState landingState;
    private NavMenuState navMenuState;
    private LogoutState logoutState;
    private ActivityBase<Activity>.MessageState messageState;
    private AuthenticationState authenticationState;
    private ErrorState errorState;
    private TwoFactorState twoFactorState;
    private SslConfirmState sslConfirmState;
    private NonSslConfirmState nonSslConfirmState;
    private PermanentTokenAuthState permanentTokenState;
    private WatchListExportState watchListExportState;
    private InfoDialogState infoDialogState;
    private UpgradeState upgradeState;
    /**
     * Written by onAuthError and by disconnect events carrying a message; consumed and cleared by
     * showPendingError.
     */
    private String pendingErrorMessage;

    /**
     * On a disconnect, onConnectionLost runs first and may report CONNECTION_LOST as a login
     * error. Only after that does the event's own non-empty message, if any, overwrite the pending
     * error.
     */
    void onConnectionEvent(ConnectionEvent evt) {
        if (evt.isDisconnect()) {
            onConnectionLost();
            if (evt.hasMessage() && AppLog.isNotEmpty(evt.message())) {
                pendingErrorMessage = evt.message();
            }
        }
        // For an event whose state is 2, the shown flag follows ProgressMode.isDialogMode(). The
        // next attach passes that flag to ProgressDialogView, where it picks the dialog class.
        if (2 == evt.state()) {
            setProgressShown(ProgressMode.isDialogMode());
        }
    }

    /**
     * Has a side effect: when the pending processor is a selection request, the selection in
     * AuthUtils is reset before true is returned. handleLoginError relies on this check.
     */
    public boolean isSecondFactorSelection() {
        if (loginManager.authProcessor() instanceof SecondFactorSelectionRequest) {
            AuthUtils.resetSecondFactorSelection();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holds the login progress text, sub-text, percentage and an optional countdown. The visible
     * view is rebuilt on every attach, and all view updates are posted to the activity through
     * refreshTask, so timer and worker threads never touch views directly.
     */
    protected class ProgressDialogState extends ActivityBase<Activity>.State {
        /**
         * Set only by setShown when the shown flag really flips. needsUpdate reports it, and
         * attach clears it because the new view is already built from the current flag.
         */
        private boolean changed;
        private boolean shown;
        private Runnable refreshTask = new Runnable() {
            @Override public void run() {
                refreshView();
            }
        };

        private String message;
        private String subMessage;
        private int progress;

        /**
         * -1 means no countdown. Otherwise it is the wall-clock deadline whose remaining seconds
         * are formatted into the message.
         */
        private long deadlineMillis = -1;
        private long startedMillis = -1;
        private Timer countdownTimer;
        /**
         * The post-login continuation handed over by downloadColumnsDescriptor. It is null when
         * continueLogin already ran the steps because the descriptor was valid.
         */
        private Runnable onDone;
        private ProgressDialogView view;

        protected ProgressDialogState() {
            super();
        }

        @Override protected boolean needsUpdate() {
            return changed;
        }

        @Override public void hide() {
            view.hide();
        }

        @Override public void show() {
            showProgress(true);
        }

        /**
         * Downloads the columns descriptor; onDone, if set, runs on the worker thread afterwards.
         */
        void downloadColumnsDescriptor(Runnable onDone) {
            // When another state is active, only a warning is logged; onDone is neither stored nor
            // run.
            if (activeState() == this) {
                this.onDone = onDone;
                refreshState();
                WebAppRequest webAppInfo = WebAppRequest.create(null, new WebAppColumnsDescriptorDownloadPayload().toString(), WebAppComponentType.WebAppComponentKind.COLUMN.getKey(), false);

                // Telemetry is started only when a continuation waits on this download.
                // continueLogin passes null when the descriptor is already valid, yet the request
                // is still sent and its response still handled.
                if (this.onDone != null) {
                    LoginTelemetryManager.INSTANCE.columnsDescriptorStart();
                }
                Control.getInstance().requestWebApp(webAppInfo, new JsonCallback() {
                    // A failed request still reaches hideProgressDialog, so the continuation runs
                    // and the login goes on without a fresh descriptor.
                    @Override public void onError(String error) {
                        AppLog.warning("ProgressDialogState.downloadColumnsDescriptor failed:" + error);
                        hideProgressDialog();
                    }

                    @Override public void onJson(JSONObject json, FeatureUpdateMessage sourceMessage) {
                        AppLog.debug("ProgressDialogState.downloadColumnsDescriptor.processJson: " + json);
                        // A parse failure is logged and swallowed; the continuation below still
                        // runs.
                        try {
                            WebAppColumnsDescriptorDownloadPayload.handleDescriptorResponse(json);
                        } catch (Exception e) {
                            AppLog.err("ProgressDialogState.downloadColumnsDescriptor.processJson: failed to parse" + json, e);
                        }
                        hideProgressDialog();

                    }
                });

            } else {
                AppLog.warning("ProgressDialogState.downloadColumnsDescriptorIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Does not touch the view. It closes the descriptor telemetry and posts onDone to the
         * worker thread, and with no continuation it does nothing at all.
         */
        private void hideProgressDialog() {
            if ( onDone == null ) {
                return;
            }

            LoginTelemetryManager.INSTANCE.columnsDescriptorEnd();

            // With no worker thread instance, onDone is not run.
            WorkerThread workerThread = WorkerThread.getInstance();
            if (workerThread != null) {
                workerThread.post(onDone);
            }
        }

        /**
         * Migrates applicant paper settings, then runs afterDone.
         */
        private void migrateApplicantPaperSettings(Runnable afterDone) {
            // Runs the migration only while this state is current; PaperSettingsMigration is
            // handed afterDone as its continuation.
            if (activeState() == this) {
                new PaperSettingsMigration(afterDone);
            } else {
                AppLog.warning("ProgressDialogState.migrateApplicantPaperSettingsIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Starts the logo download for a white labeled build.
         */
        private void downloadWhiteLabelIcon() {
            // Constructing the loader starts the download at once.
            if (activeState() == this) {
                new WhiteLabelLogoLoader();
            } else {
                AppLog.warning("ProgressDialogState.downloadIconForWhiteLabeledBuildIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * A new view is built each time the state attaches, so the dialog or progress bar belongs
         * to the current activity rather than a finished one.
         */
        @Override protected void attach() {
            changed = false;
            view = new ProgressDialogView( shown );
        }


        /**
         * Drops the view. showProgress and refreshView both check for null, so posted refreshes
         * that arrive after detach do nothing.
         */
        @Override protected void detach() {
            view = null;
        }

        private void showProgress(boolean refresh) {
            if (view != null) {
                if (refresh) {
                    refreshView();
                }
                view.show();
            }
            AppLog.debug("Show login progress dialog");
        }

        /**
         * Posts to the activity so refreshView runs on the UI thread. The countdown timer thread
         * calls this too.
         */
        private void postRefresh() {
            postToActivity(refreshTask);
        }

        /**
         * Picks the text to display. Without a deadline, the message is shown as is. With one, the
         * sub-message is shown for the first 3 seconds after showMessage, if there is one. After
         * that the message is formatted with the seconds left: a deadline 30,000 ms after the
         * start gives "20" at 10 s.
         */
        private void refreshView() {
            if (view != null) {
                String s = message;
                if (deadlineMillis != -1) {
                    long currentMillis = System.currentTimeMillis();
                    // Integer division truncates, so 1,999 ms left shows as 1.
                    long secondsLeft = (deadlineMillis - currentMillis) / 1000;

                    if (currentMillis - startedMillis < 3 * 1000 && subMessage != null) {
                        s = subMessage;
                    } else {

                        // Once the deadline has passed, the timer is cancelled and 0 is shown, so
                        // the ticking stops on its own.
                        if (secondsLeft < 0) {
                            if (countdownTimer != null)
                                countdownTimer.cancel();
                            secondsLeft = 0;
                        }
                        s = TemplateFormatter.format(s, String.valueOf(secondsLeft));
                    }
                }
                view.update(s, progress);
            }
        }

        @Override protected void doAction() {
        }

        /**
         * Shows or hides the progress and resets it to the connecting text.
         */
        void setVisible(boolean vis) {
            setVisible(vis, true);
        }

        /**
         * The action runs on the worker thread. When showing, the message resets to CONNECTING
         * only if this state was not already active, so a running countdown is kept. When hiding,
         * it resets whenever showConnectingMsg is true. refreshState then applies the change.
         */
        void setVisible(final boolean vis, final boolean showConnectingMsg) {
            Runnable action = new Runnable() {
                @Override public void run() {
                    if (vis) {
                        if (showConnectingMsg && activeState() != ProgressDialogState.this) {
                            resetMessage();
                        }
                        activate();
                    } else {
                        if (showConnectingMsg) {
                            resetMessage();
                        }
                        deactivate();
                    }
                    refreshState();
                }
            };
            WorkerThread.getInstance().post(action);
        }

        /**
         * refreshState runs only when this is the current state; otherwise the new flag waits for
         * the next attach.
         */
        public void setShown(boolean shw) {
            changed = shown != shw;
            if (changed) {
                shown = shw;
                if (this == state()) {
                    refreshState();
                }
            }
        }

        /**
         * Makes the state visible without resetting its message. A zero total adds plus to the
         * current progress: 20 with plus 30 becomes 50. A nonzero total is taken as absolute but
         * never moves backwards: 60 with total 50 stays 60. The result is capped at 100, so 90
         * plus 30 gives 100.
         */
        void addProgress(int total, int plus) {
            if (activeState() != this) {
                setVisible(true, false);
            }

            if (total == 0) {
                total = progress + plus;
            } else if (progress > total) {
                total = progress;
            }
            progress = total > 100 ? 100 : total;
            postRefresh();
        }

        void showMessage(String message) {
            showMessage(message, null, -1);
        }

        /**
         * Any earlier countdown is cancelled first, so only one Timer ticks at a time. With a
         * deadline, progress restarts at 0 and a refresh is posted every second, starting 1 s
         * after the call.
         */
        void showMessage(String message, String subMessage, long deadlineMillis) {
            if (countdownTimer != null)
                countdownTimer.cancel();
            this.message = message;
            this.subMessage = subMessage;
            this.deadlineMillis = deadlineMillis;
            startedMillis = System.currentTimeMillis();
            postRefresh();
            if (deadlineMillis != -1) {
                progress = 0;
                countdownTimer = new Timer();
                countdownTimer.schedule(new TimerTask() {
                    @Override public void run() {
                        postRefresh();
                    }
                }, 1000, 1000);
            }
        }

        /**
         * Returns to the plain CONNECTING text with no countdown and zero progress. It is used
         * when the progress view is shown afresh or hidden.
         */
        private void resetMessage() {
            if (countdownTimer != null)
                countdownTimer.cancel();
            message = ResourceStrings.getString(R.string.CONNECTING);
            subMessage = null;
            deadlineMillis = -1;
            progress = 0;
        }

        /**
         * Uses the activity's glass_progress_bar when the layout has one; otherwise it falls back
         * to a dialog. With no activity, neither exists and every call does nothing.
         */
        private class ProgressDialogView {
            private LoginProgressDialog dialog;
            private TextProgressBar textBar;

            ProgressDialogView(boolean isShown) {
                Activity activity = activity();
                textBar = (TextProgressBar) (activity == null ? null : activity.findViewById(R.id.glass_progress_bar));
                if (textBar == null) {
                    dialog = createDialog( isShown );
                }
            }

            void update(String text, int progress) {
                if (dialog != null) {
                    dialog.setText(text);
                    dialog.setProgressValue(progress);
                } else if (textBar != null) {
                    textBar.setText(text);
                    textBar.setProgress(progress);
                }
            }

            public void show() {
                if (dialog != null) {
                    dialog.show();
                } else if (textBar != null) {
                    textBar.setVisibility(View.VISIBLE);
                }
            }

            /**
             * The shown flag chooses between a ReasonProgressDialog and a LoginProgressDialog.
             * Both are cancelable with a Cancel button, and cancelling runs onLoginFinished with
             * the activity captured here.
             */
            private LoginProgressDialog createDialog(boolean isShown) {
                final LoginProgressDialog dialog;
                final Activity activity = activity();
                if (activity != null) {
                    ReasonProgressDialog.Listener listener = new ReasonProgressDialog.Listener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            onLoginFinished(activity);
                        }

                        // Stores the reason in logoutState, where LogoutState.execute later
                        // consumes it once, then cancels the dialog.
                        @Override public void onReason(DialogInterface dialogInterface, String reason) {
                            logoutState.setReason(reason);
                            dialogInterface.cancel();
                        }
                    };

                    if (isShown) {
                        dialog = new ReasonProgressDialog(activity, message, true, true, R.string.CANCEL, listener);
                    } else {
                        dialog = new LoginProgressDialog(activity, message, true, true, R.string.CANCEL, listener);
                    }

                } else {
                    dialog = null;
                }
                return dialog;
            }

            /**
             * Releases whichever view was used. Later hides do nothing until the next attach
             * builds a new view.
             */
            public void hide() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    AppLog.debug("Hide login progress dialog");
                } else if (textBar != null) {
                    textBar.setVisibility(View.GONE);
                    textBar = null;
                    AppLog.debug("Hide login progress bar");
                }
            }
        }
    }

    /**
     * Started by finishLogin through refresh; showImpl then moves the user from the login or
     * authenticating screen to navigation.
     */
    private class NavMenuState extends ActivityBase<Activity>.UiState {
        private void refresh() {
            start();
        }

        /**
         * The progress view is hidden first. If the session has ended, isNotLoggedIn shows the
         * session-expired message and navigation stops.
         */
        @Override public void showImpl() {
            setProgressShown(false);
            setProgressVisible(false);
            Activity activity = activity();

            refreshActivity(activity);
            if (isNotLoggedIn()) {
                return;
            }

            appController.prepareNavigation();

            boolean authenticating = activity instanceof AuthenticatingActivity;
            boolean returnToReferrerAfterLogin;
            boolean isNavMenuActivity;

            if (!authenticating && activity instanceof NavMenuBlankActivity) {
                isNavMenuActivity = true;
            } else {
                isNavMenuActivity = false;
            }

            // Acts only when the top activity is the login screen, an authenticating activity or
            // the blank nav menu activity; any other activity is left alone.
            if (ActivityCollapser.isActivityOfClass(activity, getLoginActivityClass()) || authenticating || isNavMenuActivity) {
                // On full auth from an authenticating activity, the activity is told the auth
                // succeeded, and navigation follows only if it came from the login screen. In
                // every other case, navigation follows unless the app was restored.
                if (appController.isFullAuth() && authenticating) {
                    AuthenticatingActivity loginActivity = (AuthenticatingActivity) activity;
                    loginActivity.onAuthenticationOk();
                    returnToReferrerAfterLogin = loginActivity.fromLoginActivity();
                } else {
                    returnToReferrerAfterLogin = !getAppInstance().wasRestored();
                }
                // A PDF build never navigates from here.
                if (returnToReferrerAfterLogin && !Control.isPdfBuild()) {
                    // A PDF login without read-only PDF permission is disconnected and a toast is
                    // shown, and nothing else happens.
                    if (appController.isPdfLogin() && !getAppInstance().getReadOnlyState().isAllowPdf()) {
                        DisconnectTracker.onDisconnect(DisconnectReason.PDF_NOT_ALLOWED, false, LoginError.UNKNOWN);
                        Toast.makeText(activity, R.string.PROBABILITY_LAB_IS_NOT_AVAILABLE, Toast.LENGTH_LONG).show();
                        AppLog.log("Interrupting login due to PDF not allowed", true);
                        return;
                    }
                    // From any other screen, NavMenuBlankActivity is started with the
                    // feature-intro check skipped. When it is already on top, it opens its
                    // destination only if appController asks for that.
                    if (!isNavMenuActivity) {
                        Intent intent = new Intent(activity, NavMenuBlankActivity.class);
                        intent.putExtra("atws.skip_check.feature.intro", true);
                        activity.startActivity(intent);
                    } else if (appController.shouldOpenDestination()) {
                        NavMenuBlankActivity.openDestinationActivity((AppCompatActivity) activity);
                    }
                }
            }
        }
    }

    /**
     * needsUpdate is always true, so every setAuthType call shows the challenge again, even for
     * the same type.
     */
    private class AuthenticationState extends ActivityBase<Activity>.State {
        private int authType;

        void setAuthType(int type) {
            authType = type;
            start();
        }

        @Override public void show() {
            final AuthProcessor authProcessor = getAuthProcessor();
            // Without a processor there is nothing to answer, so the failure goes through
            // reportError into ErrorState.
            if (authProcessor == null) {
                AppLog.warning("Auth processor is null. Can't process authentication with type=" + authType);
                reportError(new ConnectionError(ResourceStrings.getString(R.string.AUTH_ERROR), "auth:internal error"));
                return;
            }

            Activity activity = activity();
            // No challenge is shown while LoginOptionsActivity is on top.
            if (activity instanceof LoginOptionsActivity) {
                return;
            }

            // Type 6 comes from onSecondFactorSelection: the device list goes into a bundle for
            // dialog 126, which ErrorState.perform later removes. An AuthActivity already on top
            // just re-initialises its challenge. Any other activity starts a new AuthActivity.
            if ( authType == 6 ) {
                Bundle bundle = new Bundle();
                bundle.putSerializable( "atws.auth.second_factor.list", new ArrayList<>( authProcessor.secondFactorDevices() ) );
                activity.showDialog( 126, bundle );

            } else if (activity instanceof AuthActivity) {
                ((AuthActivity) activity).initChallenge();

            } else {
                // Catches the NameNotFoundException that createPackageContext can throw; the
                // challenge screen then simply does not open.
                try {
                    boolean cancelAuthOnBack;

                    // Type 1 comes from onGridChallenge. The counter stops at 4: 0 to 3 are
                    // incremented, so from the fourth grid challenge on, the reduced description
                    // flag below is true.
                    if (authType == 1) {
                        int bingo_access = getPersistentSettings().bingoAccessCount();
                        if (bingo_access <= 3) {
                            getPersistentSettings().setBingoAccessCount(bingo_access + 1);
                        }
                    }

                    // Only IbKeyLandingActivity opens the challenge without back-cancelling, and
                    // such a caller also counts as coming from login.
                    if (!(activity instanceof IbKeyLandingActivity)) {
                        cancelAuthOnBack = true;
                    } else {
                        cancelAuthOnBack = false;
                    }

                    boolean fromLoginActivity = (!cancelAuthOnBack) || (activity instanceof LoginActivity);

                    // The intent targets AuthActivity through the package context of
                    // ConfigItemsHelper.PACKAGE_NAME.
                    Intent intent = new Intent(activity.createPackageContext(ConfigItemsHelper.PACKAGE_NAME, 0), AuthActivity.class);
                    intent.putExtra("atws.form.login.authenticationType", authType);
                    intent.putExtra("atws.form.login.fromLogin", fromLoginActivity);
                    intent.putExtra("atws.form.login.cancelAuthOnBack", cancelAuthOnBack);
                    intent.putExtra("show.dsa.ads", DsaAuthUtil.showDsaAds());

                    // The change-device option is offered only when more than one second-factor
                    // device is listed.
                    List<SecondFactorDevice> controlTypes = authProcessor.secondFactorDevices();
                    if (!AppLog.isNullOrEmpty(controlTypes) && controlTypes.size() > 1) {
                        intent.putExtra("atws.auth.second_factor.change_device", true);
                    }

                    if (authType == 1) {
                        intent.putExtra("reduce.bingo.description", getPersistentSettings().bingoAccessCount() <= 3 ? false : true);
                    }
                    activity.startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.err(e);
                }
            }
        }

        @Override public boolean needsUpdate() {
            return true;
        }

        @Override protected void doAction() {
        }

        @Override public void hide() {
        }
    }

    /**
     * setState stores the auth type and starts the state. doAction then decides nextAction, and
     * show carries it out, so show depends on doAction having run first.
     */
    private class TwoFactorState extends ActivityBase<Activity>.State {
        /**
         * Possible values of nextAction; unsetValue remains until the first doAction.
         */
        private final int unsetValue = -1;
        private final int mergedValue = 0;
        private final int defaultValue = 1;
        private final int sdsaValue = 2;

        /**
         * The auth type given by showAuthDialog: 1, 2, 3, 4, 6, 7 or 8.
         */
        private volatile int state;

        private volatile String userId;
        private volatile String verifier;
        private volatile boolean hasMultipleTokens;
        /**
         * Written by doAction and read by show. If show finds it still unset, it only logs a
         * warning.
         */
        private volatile int nextAction = unsetValue;

        void setState(int state) {
            this.state = state;
            start();
        }

        @Override protected void doAction() {
            // Only type 4 checks for SDSA. The cast relies on type 4 coming only from
            // onTokenChallenge, which passes a TokenChallengeRequest.
            if (state == 4) {
                TokenChallengeRequest authRequest = (TokenChallengeRequest) LoginSubscription.this.getAuthProcessor();
                if (DsaAuthUtil.isSdsaCandidate(authRequest)) {
                    String verifier = authRequest.verifier();
                    String userId = authRequest.getChallenge();
                    DsaAuthUtil.SdsaStatus sdsaStatus = DsaAuthUtil.sdsaStatus(userId, verifier);
                    AppLog.log("LoginSubscription.TwoFactorState - sdsaAvailable=" + sdsaStatus, true);
                    // A merged SDSA status keeps the user id, verifier and multi-token flag for
                    // the intent that show builds.
                    if (sdsaStatus == DsaAuthUtil.SdsaStatus.MERGED) {
                        this.userId = userId;
                        this.verifier = verifier;
                        List<SecondFactorDevice> tokens = authRequest.secondFactorDevices();
                        hasMultipleTokens = !AppLog.isNullOrEmpty(tokens) && tokens.size() > 1;
                        if (AuthUtils.isExtendedLogging()) {
                            int tokenType = authRequest.tokenSubType();
                            AppLog.log("LoginSubscription.TwoFactorState - verifier=" + this.verifier + " tokenSubType=" + tokenType + (hasMultipleTokens ? (";tokens list=" + tokens) : ""), true);
                        }
                        nextAction = mergedValue;
                        return;
                    } else if (!sdsaStatus.isAvailable() && getPersistentSettings().isSdsaLandingEnabled()) {
                        nextAction = sdsaValue;
                        return;
                    }
                }
            }
            // Every other type and status goes straight to AuthenticationState.
            nextAction = defaultValue;
        }

        @Override public void show() {
            // Merged: the SDSA screen starts, the stored values are cleared and the state
            // deactivates. SDSA: on LoginActivity, the landing shows and landingState keeps the
            // type for onTwoFactorClicked; elsewhere the type goes to AuthenticationState.
            switch (nextAction) {
                case mergedValue:
                    boolean fromEnrollActivity = isFromEnrollActivity();
                    Intent intent = SdsaIntents.createIntent(userId, hasMultipleTokens, verifier, fromEnrollActivity, activity());
                    activity().startActivity(intent);
                    userId = null;
                    verifier = null;
                    hasMultipleTokens = false;
                    deactivate();
                    break;
                case defaultValue:
                    authenticationState.setAuthType(state);
                    break;
                case sdsaValue:
                    if (activity() instanceof LoginActivity) {
                        SdsaIntents.showLanding(activity());
                        landingState.setLandingAction(state);
                        break;
                    }
                    authenticationState.setAuthType(state);
                    break;
                case unsetValue:
                default:
                    AppLog.warning("Result is unspecified. It should not happen. Don't you start a state from another state's doAction() background method?");
                    break;
            }
        }

        @Override public void hide() {
        }
    }

    /**
     * Keeps the auth type until onTwoFactorClicked passes it to AuthenticationState. Its show and
     * hide do nothing, so being the current state is its only effect, and isNotInLoginState counts
     * it as a login state.
     */
    private class LandingState extends ActivityBase<Activity>.State {
        private volatile int landingAction;

        void setLandingAction(int action) {
            landingAction = action;
            start();
        }

        void refresh() {
            start();
        }

        @Override protected void doAction() {
        }

        @Override public void hide() {
        }

        @Override public void show() {
        }
    }

    /**
     * Used for the "n" upgrade type only. setResponse runs activate, doAction and refreshState on
     * the worker thread, after the response has been stored.
     */
    private class DailyCheckState extends ActivityBase<Activity>.UiState {
        LoginResponse response;

        void setResponse(final LoginResponse response) {
            WorkerThread.getInstance().post(new Runnable() {
                @Override public void run() {
                    DailyCheckState.this.response = response;
                    activate();
                    doAction();
                    refreshState();
                }
            });
        }

        /**
         * Shows the upgrade dialog if 24 hours passed since the last daily check,
         * otherwise resumes the login.
         */
        @Override protected void showImpl() {
            PersistentSettings store = getPersistentSettings();
            long lastCheck = store.lastDailyCheck();
            long current = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 is 86,400,000 ms. With the last check 25 h ago, the time is
            // stored and the upgrade dialog shows; with the last check 2 h ago, the login simply
            // continues through relogin.
            if ((current - lastCheck) > 24 * 60 * 60 * 1000) {
                store.setLastDailyCheck(current);
                upgradeState.showUpgrade(response.upgradeMessage(), response);
            } else {
                relogin();
            }
        }

        @Override protected void onCancel() {
        }
    }

    /**
     * showUpgrade stores the response before showDialog, because createDialog and both runnables
     * read it.
     */
    private class UpgradeState extends ActivityBase<Activity>.DialogState {
        private LoginResponse response;

        LoginResponse response() {
            return response;
        }

        void setResponse(LoginResponse response) {
            this.response = response;
        }

        void showUpgrade(String message, LoginResponse response) {
            setResponse(response);
            showDialog(message);
        }

        @Override protected Dialog createDialog() {
            Dialog dialog = null;
            if (activity() != null) {
                // Without an upgrade URL, a single dismiss button is shown. With one, there is an
                // Upgrade button plus a second button labelled "remind later" for type "n" and
                // "quit" otherwise.
                if (AppLog.isEmpty(response().upgradeUrl())) {
                    dialog = ConfigItemsHelper.alertDialog(activity(), message(), dismissRunnable);
                } else {
                    int nRemove = "n".equals(response().upgradeType()) ? R.string.REMIND_LATER : R.string.QUIT;
                    dialog = ConfigItemsHelper.alertDialog(activity(), message(), R.string.UPGRADE, nRemove, upgradeRunnable, dismissRunnable);
                }
            }
            return dialog;
        }

        /**
         * Dismisses the dialog, opens the upgrade URL and exits the app.
         */
        private Runnable upgradeRunnable = new Runnable() {
            @Override public void run() {
                dismissAction().run();
                upgradeAndExit(response().upgradeUrl());
            }
        };

        /**
         * For "n" the login continues; for "f" the app exits. onLogin sends "f" here directly and
         * "n" through the daily check. Any other type only dismisses the dialog.
         */
        private Runnable dismissRunnable = new Runnable() {
            @Override public void run() {
                dismissAction().run();
                String type = response().upgradeType();
                if ("n".equals(type)) {
                    relogin();
                } else if ("f".equals(type)) {
                    AppLog.log("forced upgrade", true);
                    exitAfterUpgrade();
                }
            }
        };
    }

    /**
     * Asked on SSL_MISMATCH when SSL is disabled for the primary host. Yes turns SSL on, applies
     * the host's security to Control, finishes an AuthActivity on top and reconnects with the
     * stored credentials.
     */
    private final class SslConfirmState extends ActivityBase<Activity>.ConfirmDialogState {

        SslConfirmState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override protected void onConfirm() {
            AppLog.debug("useSsl confirmed");
            getPersistentSettings().setUseSsl(true);
            ConnectionSettings cp = AppInstance.instance().connectionSettings(ConnectionType.PRIMARY);
            Control.getInstance().setConnectionSecurity(getPersistentSettings().securityFor(cp.host()));
            Activity activity = activity();
            if (activity instanceof AuthActivity) {
                activity.finish();
            }
            DisconnectTracker.onDisconnect(DisconnectReason.SSL_SWITCH);
            // Reconnects with the credentials from setCredentials.
            AppInstance.instance().connect(connectionParams, ConnectionType.PRIMARY);
        }

        void showConfirm() {
            ask(ResourceStrings.getString(R.string.USE_SSL_CONFIRM));
        }

        @Override protected void onCancel() {
        }
    }

    /**
     * Asked on SSL_MISMATCH when SSL is not disabled for the host. Yes allows non-SSL and
     * reconnects, leaving the connection security as it was.
     */
    private final class NonSslConfirmState extends ActivityBase<Activity>.ConfirmDialogState {

        NonSslConfirmState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override protected void onConfirm() {
            AppLog.log("Use non SSL connection for SSL user confirmed", true);
            getPersistentSettings().setAllowNonSsl(true);

            Activity activity = activity();
            if (activity instanceof AuthActivity) {
                activity.finish();
            }

            DisconnectTracker.onDisconnect(DisconnectReason.SSL_SWITCH);
            AppInstance.instance().connect(connectionParams, ConnectionType.PRIMARY);
        }

        void showConfirm() {
            ask(ResourceStrings.getString(R.string.USE_NON_SSL_CONFIRM));
        }

        @Override protected void onCancel() {
        }
    }

    /**
     * Set only by setCredentials; the SSL switch and RECONNECT_REQUIRED paths reconnect with it.
     */
    private LoginCredentials connectionParams;

    /**
     * Receives every login error from handleLoginError and decides between a confirm dialog, a
     * silent reconnect and a message that is passed back to the AuthActivity.
     */
    private class ErrorState extends ActivityBase<Activity>.UiState {
        private ConnectionError error;
        private boolean retry;

        /**
         * Stores the error on the worker thread and processes it.
         * @param err
         * @param retryValue
         */
        void setError(final ConnectionError err, final boolean retryValue) {
            // retryValue is the opposite of interrupted, so retry is true only when the login
            // screen was on top as the error arrived.
            Runnable action = new Runnable() {
                @Override public void run() {
                    retry = retryValue;
                    error = err;
                    activate();
                    doAction();
                    refreshState();
                }
            };
            WorkerThread.getInstance().post(action);
        }

        /**
         * Non-showable errors skip straight to removing the dialog. The errors are compared by
         * identity, so only the ConnectionErrors instances themselves match. Any message
         * containing "Locked Out" is replaced by the LOGIN_FAILED_1 text.
         */
        @Override protected void perform() {
            if (error != null && error.isShowable()) {
                String value = error.message().contains("Locked Out") ? ResourceStrings.getString(R.string.LOGIN_FAILED_1) : error.message();
                if (error == ConnectionErrors.SSL_MISMATCH) {
                    if (PersistentSettings.isSslDisabledFor(AppInstance.instance().connectionSettings(ConnectionType.PRIMARY).host())) {
                        sslConfirmState.showConfirm();
                    } else {
                        nonSslConfirmState.showConfirm();
                    }
                } else if (error == ConnectionErrors.RECONNECT_REQUIRED) {
                    DisconnectTracker.onDisconnect(DisconnectReason.RECONNECT);
                    AppInstance.instance().connect(connectionParams, ConnectionType.PRIMARY);
                } else {
                    messageState.setError(error);
                    // Once the message is dismissed, an AuthActivity on top is told about the
                    // failure along with the retry flag.
                    messageState.showMessage(value, new Runnable() {
                        @Override public void run() {
                            AuthActivity activity = activity() instanceof AuthActivity ? (AuthActivity) activity() : null;
                            if (activity != null) {
                                activity.authenticationError(retry);
                            }
                        }
                    });
                }
            }

            // Runs for every error: it removes dialog 126, the device list opened by
            // AuthenticationState, from the top activity.
            postToActivity(new Runnable() {
                @Override public void run() {
                    Activity atwsActivity = ActivityTracker.topActivity();
                    if (atwsActivity != null) {
                        atwsActivity.removeDialog(126);
                    }
                }
            });
        }

        /**
         * Non-showable errors never reach the UI part of the state.
         */
        @Override public void show() {
            if (error != null && error.isShowable()) {
                super.show();
            }
        }

        @Override public void showImpl() {
            AuthActivity activity = activity() instanceof AuthActivity ? (AuthActivity) activity() : null;
            if (activity != null) {
                activity.authenticationError(retry);
            }
        }
    }

    /**
     * finishLogin tells telemetry whether the saved main activity lies outside this set; a null
     * class counts as outside.
     */
    private static final Set<Class> mainActivities = new HashSet<Class>(Arrays.asList(AccountActivity.class, OrdersTradesActivity.class, PortfolioActivity.class,
            PartitionedPortfolioActivity.class));

    /**
     * Creates fresh states (all except dailyCheckState), resets the LoginManager, then clears the
     * current state and the pending processor. Callbacks that arrive before this would find null
     * state fields.
     */
    void initStates() {
        messageState = new MessageState();
        sslConfirmState = new SslConfirmState();
        progressDialogState = new ProgressDialogState();
        twoFactorState = new TwoFactorState();
        authenticationState = new AuthenticationState();
        landingState = new LandingState();
        permanentTokenState = new PermanentTokenAuthState();
        infoDialogState = new InfoDialogState();
        upgradeState = new UpgradeState();
        errorState = new ErrorState();
        navMenuState = new NavMenuState();
        logoutState = new LogoutState();
        watchListExportState = new WatchListExportState();
        nonSslConfirmState = new NonSslConfirmState();
        loginManager.reset();

        setState((ActivityBase<Activity>.State) null);

        setAuthProcessor(null);
    }

    boolean isLoginScreenShown() {
        return ActivityCollapser.isActivityOfClass(ActivityWatcher.current(), getLoginActivityClass());
    }

    /**
     * Progress is shown before the response is sent. The processor is then cleared, so a second
     * submit only logs a warning.
     */
    public void submitAuthResponse(String response) {
        AuthProcessor authProcessor = getAuthProcessor();
        if (authProcessor != null) {
            setProgressVisible(true);
            authProcessor.respond(response);
            setAuthProcessor(null);
            LoginTelemetryManager.INSTANCE.secondFactorEnd();
        } else {
            AppLog.warning("Auth processor is null. Can't send authentication response");
        }
    }

    /**
     * Passes the pending auth processor to the read-only 2FA handler.
     */
    @Override public void onB2fRo() {
        // Follows the pattern of submitAuthResponse, but the processor goes to the read-only auth
        // handler and no second-factor telemetry is closed.
        AuthProcessor authProcessor = getAuthProcessor();
        if (authProcessor != null) {
            setProgressVisible(true);
            AppInstance.instance().roAuthHandler().respond(authProcessor);
            setAuthProcessor(null);
        } else {
            AppLog.warning("Auth processor is null. Can't send onB2fRo authentication response");
        }
    }

    /**
     * Acts only while LandingState is current, using the type it stored in TwoFactorState.show.
     */
    public void onTwoFactorClicked() {
        ActivityBase<Activity>.State currentState = state();
        if (currentState == landingState) {
            authenticationState.setAuthType(landingState.landingAction);
        } else {
            AppLog.warning("onTwoFactorClicked has been called in LoginSubscription, while state is not LandingState. Something is not good.");
        }
    }

    public void startLanding() {
        landingState.refresh();
    }

    /**
     * Started by onPermanentTokenRequest, which paused the auth timeout. Every path ends in
     * completeAuth, which resumes the timeout and deactivates the state.
     */
    private class PermanentTokenAuthState extends ActivityBase<Activity>.UiState {

        private PermanentTokenRequest authParams;

        void setAuthParams(PermanentTokenRequest authParams) {
            this.authParams = authParams;
            start();
        }

        @Override public void showImpl() {
            final AuthHandler tstProcessors = appController.authProcessors();

            final FragmentManager fm;

            final Activity activity = activity();

            AppLog.debug("AuthWithPermanentTokenState.showImpl() activity=" + activity);
            if ( activity instanceof AppCompatActivity ) {
                final AppCompatActivity compatActivity = (AppCompatActivity) activity;
                fm = compatActivity.getSupportFragmentManager();
            } else {
                fm = null;
            }

            // Without a FragmentManager (no activity, or one that is not an AppCompatActivity),
            // only the fallbacks copied from the appController's processors are used, and no
            // fingerprint dialog is shown.
            if (fm == null) {
                AppLog.warning("TST auth requested while activity is wrong or missing! Attempt to fallback to RO:" + activity);
                AuthHandler handler = new AuthHandler();
                TokenAuthUtils.copyFallbacks( tstProcessors, handler );
                authParams.setAuthProcessors(handler);
                completeAuth();

            } else {
                // The dialog uses the fingerprint subset of the processors. On completion, unset
                // credentials or an empty processor set give an empty handler plus a warning.
                AuthHandler fpProcessors = tstProcessors.fingerprintProcessors();

                final TokenAuthDialog authDialog = new TokenAuthDialog(fpProcessors, fm) {
                    @Override public void onComplete(LoginCredentials credentials) {
                        Control.getInstance().timers().authTimeout().resume();
                        AuthHandler fpAuthProcessors;

                        if (LoginCredentials.isUnset(credentials) || credentials.authProcessors().isEmpty()) {
                            fpAuthProcessors = new AuthHandler();
                        } else {
                            fpAuthProcessors = credentials.authProcessors();
                        }

                        if (fpAuthProcessors.isEmpty()) {
                            AppLog.warning("User failed to provide fingerprint and no fallbacks to PST available! TST:");
                        }

                        authParams.setAuthProcessors(fpAuthProcessors);
                        completeAuth();
                    }
                };

                // The dialog is filled from the request's connection info before appController
                // shows it.
                ConnectionInfo connectionInfo = authParams.connectionInfo();
                authDialog.setUserName(connectionInfo.userName());
                authDialog.setHost(connectionInfo.host());
                authDialog.setProperties(connectionInfo.properties());
                appController.showAuthDialog(authDialog);
            }
        }

        private void completeAuth() {
            Control.getInstance().timers().authTimeout().resume();
            deactivate();
        }

        @Override protected void doAction() {
        }

        @Override public void hide() {
        }
    }

    public void startWatchListExport() {
        watchListExportState.start();
    }

    /**
     * Scheduling runs on the activity's thread through postToActivity.
     */
    void scheduleAutoLogout() {
        postToActivity(new Runnable() {
            @Override public void run() {
                AutoLogoutReceiver.schedule();
            }
        });
    }

    @Override public boolean isFromEnrollActivity() {
        return loginManager.isFromEnrollActivity();
    }

    /**
     * Shows the competition notice from onCompetition, which paused the auth timeout. Confirm
     * resumes the timeout and reconnects; cancel records an INFO_DIALOG disconnect.
     */
    private class InfoDialogState extends ActivityBase<Activity>.ConfirmDialogState {

        void showInfo(String msg) {
            ask(msg);
        }

        @Override protected void onConfirm() {
            Control.getInstance().timers().authTimeout().resume();
            AppInstance.instance().reconnect();
        }

        @Override protected void onCancel() {
            DisconnectTracker.onDisconnect(DisconnectReason.INFO_DIALOG);
        }
    }

    @Override public void onRedirect(String url) {
        AppLog.debug("redirect: hostPort: " + url);
        appController.redirect(url);
    }

    /**
     * Clears the dialog handlers, the session state and the web app descriptors. It marks
     * logging-in only when the login screen is not on top, runs LogoutState when resetSession is
     * set, hides the progress and ends any watchlist export.
     */
    void resetLoginFlow(boolean resetSession) {
        dialogHandler.clear();
        webDialogHandler.clear();

        stateHolder.reset();

        RestWebAppDescriptor.clearDescriptors();

        if (!isLoginScreenShown()) {
            setLoggingIn(true);
        }

        if (resetSession) {
            logoutState.refresh();
        }

        progressDialogState.setVisible(false);
        watchListExportState.deactivate();
    }

    /**
     * Stores the credentials for later reconnects and starts the primary connection with them.
     */
    public void setCredentials(LoginCredentials credentials) {
        connectionParams = credentials;
        AppInstance.instance().connect(credentials, ConnectionType.PRIMARY);
    }

    @Override public LoginStateProvider getLoginStateProvider() {
        return loginManager;
    }

    /**
     * The state is stored first. Only a LoginActivity on top is told about it; otherwise it is
     * just logged.
     */
    @Override public void onDemoEmailState(DemoEmailState response) {
        loginManager.setDemoEmailState(response);
        Activity activity = activity();
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).onDemoEmailStateUpdated();
        } else {
            AppLog.log("Demo email state arrived while Login screen is not on top", true);
        }
    }

    @Override public DemoEmailState.Status getDemoEmailStatus(String demoEmail) {
        return loginManager.demoEmailStatus(demoEmail);
    }

    /**
     * Opens the challenge screen in contact-us PIN mode over the foreground activity; with no
     * foreground activity nothing happens.
     */
    @Override public void onContactUsPin() {
        Activity activity = ForegroundTracker.foregroundActivity();
        if (activity != null) {
            Intent i = new Intent(activity, IbKeyChallengeActivity.class);
            i.putExtra("atws.auth.contact.us.pin", true);
            activity.startActivity(i);
        }
    }

    /**
     * Runs the runnable inline on the UI thread; from any other thread it is handed to
     * AccountInfo.runOnUiThread.
     */
    @Override public void runOnUi(Runnable runnable) {
        if (ViewUtils.isUiThread()) {
            runnable.run();
        } else {
            AccountInfo.runOnUiThread(runnable);
        }
    }

    @Override public void resetWatchlists() {
        WatchlistManager.resetState();
    }

    /**
     * Launches the login screen after a logout. Unless already logged out, the logout state
     * becomes OTHER_LOGOUT. A reason left by the progress dialog is consumed once and shown as an
     * error on the login screen.
     */
    private class LogoutState extends ActivityBase<Activity>.BackgroundState {

        LogoutState() {
            super(true);
        }

        private final AtomicReference<String> reason = new AtomicReference<String>();

        public void setReason(String r) {
            reason.set(r);
        }

        @Override protected void execute() {
            AutoLogoutReceiver.setPendingInvoice(null);
            if (!AutoLogout.isLoggedOut()) {
                AutoLogout.setState(AutoLogout.LogoutState.OTHER_LOGOUT);
            }

            // getAndSet clears the reason, so a later logout without a new reason opens the login
            // screen with no message.
            String r = reason.getAndSet(null);
            Intent intent = r != null ? createMessageIntent(TwsApp.instance(), r, null, true) : null;
            AutoLogout.launchLogin(TwsApp.instance(), intent);
        }

        private void refresh() {
            start();
        }
    }

    /**
     * The runnable given to the superclass also ends in finishExport. It reads
     * watchListExportState because the field is assigned only after this constructor returns.
     */
    private class WatchListExportState extends ActivityBase<Activity>.ProgressState {
        WatchListExportState() {
            super(true, new Runnable() {
                @Override public void run() {
                    watchListExportState.finishExport();
                }
            });
        }

        /**
         * Both export outcomes lead to finishExport, so the logout does not depend on the export
         * succeeding.
         */
        @Override protected void doAction() {
            super.doAction();
            TableStateManager.export(false, new ExportListener() {
                @Override public void onSuccess() {
                    finishExport();
                }

                @Override public void onFailure() {
                    finishExport();
                }
            });
        }

        /**
         * deactivate returns true when the export was still the current state (the session did not
         * end meanwhile), and only then does the logout follow. Success and failure of the export
         * both lead here.
         */
        private void finishExport() {
            if (deactivate()) {
                DisconnectTracker.onDisconnect(DisconnectReason.LOGOUT);
                AppLog.debug("WatchList Export finished with logout.");
            } else {
                AppLog.debug("WatchList Export finished without logout.");
            }
            // Posted whatever deactivate returned, so the worker thread always runs the cleanup
            // below.
            WorkerThread.getInstance().post(afterExport);
        }

        /**
         * Deactivates again on the worker thread and refreshes, which lets whatever state is next
         * show.
         */
        private final Runnable afterExport = new Runnable() {
            @Override public void run() {
                deactivate();
                refreshState();
            }
        };
    }

    @Override protected void prepareActivity(Activity activity) {
    }

    @Override public void onSessionReset() {

    }

    void setProgressShown(boolean shown) {
        progressDialogState.setShown(shown);
    }

    void setProgressVisible(boolean visible) {
        progressDialogState.setVisible(visible);
    }

    /**
     * Shows the progress view, then starts the countdown text with the given deadline.
     */
    void showCountdown(String message, String subMessage, long deadlineMillis) {
        setProgressVisible(true);
        progressDialogState.showMessage(message, subMessage, deadlineMillis);
    }

    void showMessage(String message) {
        messageState.showMessage(message);
    }

    /**
     * Wraps the text in a LoginError and reports it like any connection error, with a new
     * transport.
     */
    public void reportError(String text) {
        reportError(new LoginError(text));
    }

    public void reportError(ConnectionError error) {
        onLoginError(error, new LoginTransport());
    }

    /**
     * A pending DSA error text, consumed here so it is used only once, replaces the error. The
     * transport still records the original error. The error counts as interrupted when the login
     * screen is not on top.
     */
    @Override public void onLoginError(ConnectionError error, LoginTransport transport) {
        String errorText = DsaAuthUtil.consumeErrorText();
        if (transport != null) {
            transport.recordError(error);
        }
        handleLoginError(!AppLog.isEmpty(errorText) ? new LoginError(errorText, "auth:internal error") : error, !isLoginScreenShown(), transport);
    }

    @Override public void onConnectionLost() {
        // in the background, auto logout drops the connection and restores it when the app returns
        if (!UiThread.instance().loginHandler().scheduleDelayedDrop()) {
            // When no delayed drop was scheduled, the loss is reported as a CONNECTION_LOST login
            // error.
            onLoginError(LoginError.CONNECTION_LOST, new LoginTransport());
        }
    }

    /**
     * Pauses the auth timeout until InfoDialogState is confirmed; the dialog shows the fixed
     * COMPETITION text.
     */
    @Override public void onCompetition(String message) {
        Control.getInstance().timers().authTimeout().pause();
        infoDialogState.showInfo(ResourceStrings.getString(R.string.COMPETITION));
    }

    void connectToHost(String url) {
        openUrl(url, false, null);
    }

    /**
     * isSecondFactorSelection is evaluated first, so the selection resets whenever the processor
     * is a selection request. Only an error that is null or has an empty message then triggers a
     * reconnect instead of a LOGIN_ERROR disconnect. Either way, ErrorState gets the error.
     */
    private void handleLoginError(ConnectionError err, final boolean interrupted, LoginTransport transport) {
        AppLog.err(new LoginError(err, "LoginListener.error: "));
        if (isSecondFactorSelection() && (err == null || AppLog.isEmpty(err.message()))) {
            AppLog.log(String.format("LoginSubscription.error='%s' when 2-nd Factor Selection - reconnection", err), true);
            Control.getInstance().reconnect("2-factor authentication", false);
        } else {
            DisconnectTracker.onDisconnect(DisconnectReason.LOGIN_ERROR, interrupted, err, transport);
        }
        errorState.setError(err, !interrupted);
        // The password is cleared, if needed, only when LoginActivity is on top.
        postToActivity(new Runnable() {
            @Override public void run() {
                Activity activity = ActivityTracker.topActivity();
                if (activity != null && activity instanceof LoginActivity) {
                    ((LoginActivity) activity).clearPasswordIfNeeded();
                }
            }
        });
    }

    /**
     * The callback method called on successful login.
     */
    @Override public void onLogin(final LoginResponse response, final LoginTransport transport) {
        // Per-session caches are reset before anything of the new session is registered.
        SessionCache.reset();
        TipRanksUrlFormer.reset();
        atws.shared.activity.order.OrderPriceUtils.clearShown(); // a new session warns of each contract's price rule again
        appController.onLoginStarted();
        // The handlers and listeners are registered with Control on every login, so each new
        // session gets them again.
        getAppInstance().register(dialogHandler);
        getAppInstance().register(webDialogHandler);
        getAppInstance().register(loginEventsListener);
        getAppInstance().register(reconnectListener);
        getAppInstance().register(stateHolder);

        Thread.yield();

        // Logs the login response in one line; white label builds add their name and logo fields.
        StringBuilder sb = new StringBuilder(100);
        String upgradeType = response.upgradeType();
        sb.append("onLogin: ").append(response.loginInfo()).append(";").append(" HeartbeatInterval: ").append(response.heartbeatInterval());
        sb.append(";").append(" HeartbeatTimeout: ").append(response.heartbeatTimeout());
        sb.append(";").append(" ReConnect: ").append(response.reconnectAllowed());
        sb.append(";").append(" ServerName: ").append(response.serverName());
        sb.append(";").append(" WaterMark: ").append(response.waterMark());
        sb.append(";").append(" UpgradeType: ").append(upgradeType);
        sb.append(";").append(" UpgradeMessage: ").append(response.upgradeMessage());
        sb.append(";").append(" UpgradeUrl: ").append(response.upgradeUrl());
        sb.append(";").append(" RO: ").append(response.readOnly());
        sb.append(";").append(" snapshotRefreshTimeout: ").append(response.snapshotRefreshTimeout());
        sb.append(";").append(" refreshTimeout: ").append(response.refreshTimeout());

        if (Control.isWhiteLabel()) {
            sb.append(";").append(" ShortName: ").append(response.shortName());
            sb.append(";").append(" Name: ").append(response.name());
            sb.append(";").append(" LogoUrl: ").append(response.logoUrl());
        }
        AppLog.log(sb.toString(), true);

        // Features are set before the login handler and the upgrade branches run, so the later
        // steps can see them.
        appController.setFeatures(response.features());

        UiThread.instance().loginHandler().onLogin(response);
        // The upgrade URL is stored only for the types in UpgradeTypes.WITH_URL. "n" goes to the
        // daily check, "f" shows the forced dialog and does not continue, while "sn" and unknown
        // types continue. With no type, the URL is cleared and the login continues.
        if (AppLog.isNotEmpty(upgradeType)) {
            String url = response.upgradeUrl();
            if (UpgradeTypes.WITH_URL.contains(upgradeType)) {
                appController.setUpgradeUrl(url);
            }

            if ("n".equals(upgradeType)) {
                startDailyCheck(response);
            } else if ("f".equals(upgradeType)) {
                upgradeState.showUpgrade(response.upgradeMessage(), response);
            } else if ("sn".equals(upgradeType)) {
                continueLogin();
            } else {
                AppLog.warning("Unknown upgrade type: " + upgradeType);
                continueLogin();
            }
        } else {
            appController.setUpgradeUrl(null);
            continueLogin();
        }

        // Runs after the branch above, so a login continued synchronously there has already
        // started its steps before the chart cache is reset and the transport is stored.
        ChartDataCache.reset();
        prepareLogin();

        loginManager.setTransport(transport);
    }

    /**
     * Starts a daily check at server.
     *
     * @param response
     */
    private void startDailyCheck(LoginResponse response) {
        // The daily check runs on the worker thread.
        dailyCheckState.setResponse(response);
    }

    /**
     * Opens the upgrade URL first, then exits.
     */
    private void upgradeAndExit(final String url) {
        AppLog.log("upgradeAndExit() url=" + url, true);
        connectToHost(url);
        exitAfterUpgrade();
    }

    private void exitAfterUpgrade() {
        AppLog.log("LoginSubscription.justExit()", true);
        // The bound activity must be a ServiceActivity. Its service is taken before finish, so
        // quit can run once the activity is finished.
        UiThread service = ((ServiceActivity) activity()).service();
        activity().finish();
        service.quit(true);
    }

    /**
     * Runs on the activity's thread and does nothing when no activity is bound.
     */
    void restoreDialogs() {
        postToActivity(new Runnable() {
            @Override public void run() {
                if (activity() != null) {
                    dialogHandler.restore(activity());
                }
            }
        });
    }

    void restoreWebDialogs() {
        postToActivity(new Runnable() {
            @Override public void run() {
                if (activity() != null) {
                    webDialogHandler.restore(activity());
                }
            }
        });
    }

    /**
     * Dialogs are restored only for a BaseActivity that allows async recreation, and before
     * super.bindActivity; the decorator is applied last.
     */
    @Override protected void bindActivity(Activity activity) {
        if (activity instanceof BaseActivity && ((BaseActivity) activity).allowAsyncDialogRecreate()) {
            dialogHandler.restore(activity);
            webDialogHandler.restore(activity);
        }
        super.bindActivity(activity);
        ActivityDecorator.apply(activity);
    }

    /**
     * Unbinding happens first; the handlers then release this activity's dialogs.
     */
    @Override protected void unbindActivity(Activity activity) {
        super.unbindActivity(activity);
        dialogHandler.release(activity);
        webDialogHandler.release(activity);
    }

    /**
     * Registered on each onLogin. Activity handling is posted to the UI, but the reconnect notice
     * is shown on the calling thread.
     */
    private final ReconnectListener reconnectListener = new ReconnectListener() {
        @Override public void onReconnect(final boolean forceNav, final boolean uiOnly) {
            postToActivity(new Runnable() {
                @Override public void run() {
                    Activity activity = ActivityTracker.topActivity();
                    if (activity != null) {
                        // A FullAccessLoginActivity on top is finished. Otherwise forceNav
                        // collapses to the navigation root, and without it a ServiceActivity may
                        // show the paper account disclaimer. A ConfigurationActivity syncs its
                        // auto-reconnect preference in every case.
                        if (activity instanceof FullAccessLoginActivity) {
                            activity.finish();
                        } else if (forceNav) {
                            ActivityCollapser.getInstance().collapseToNavigationRoot(activity, (CollapseCallback) null);
                        } else if (activity instanceof ServiceActivity) {
                            ((ServiceActivity) activity).showPaperAccountDisclaimerDialogIfNeeded();
                        }
                        if (activity instanceof ConfigurationActivity) {
                            ((ConfigurationActivity) activity).syncAutoReconnectPreference();
                        }
                    }
                }
            });

            if (uiOnly) {
                dialogHandler.show(ReconnectNotice.create(forceNav));
            }
        }
    };

    /**
     * Shows the progress and resumes the login on the worker thread.
     */
    private void relogin() {
        // setVisible posts to the worker thread too, and it is posted before continueLogin, so the
        // progress is queued ahead of it.
        progressDialogState.setVisible(true);
        Runnable action = new Runnable() {
            @Override public void run() {
                continueLogin();
            }
        };
        WorkerThread.getInstance().post(action);
    }

    /**
     * Continues the login on the worker thread: the post-login steps run
     * right away when the columns descriptor is valid, otherwise after it is downloaded.
     */
    private void continueLogin() {
        // Off the worker thread, only a warning is logged and the login still continues.
        if (!WorkerThread.getInstance().isCurrentThread()) {
            AppLog.warning("onLoginImp called outside WorkerThread");
        }

        // A session that has already ended shows the session-expired message and stops the chain.
        if (isNotLoggedIn()) {
            return;
        }

        final Runnable postLoginAction = this::runPostLoginSteps;

        // With a valid descriptor, the steps run now and the download is still started, with no
        // continuation. Without one, the steps wait for downloadColumnsDescriptor to post them,
        // which happens only while the progress state is current.
        boolean columnsDownloaded = WebAppColumnsDescriptorDownloadPayload.isDescriptorValid();
        if (columnsDownloaded) {
            postLoginAction.run();
        }

        progressDialogState.downloadColumnsDescriptor(columnsDownloaded ? null : postLoginAction);
    }

    /**
     * Chain: paper settings migration, session reset and services, watchlist sync if needed, then
     * finishPostLogin on the worker thread. That leads to the logo download, the mobile tour, the
     * homepage preload and finally finishLogin.
     */
    private void runPostLoginSteps() {
        progressDialogState.migrateApplicantPaperSettings(new Runnable() {
            @Override public void run() {
                if (isNotLoggedIn()) {
                    return;
                }

                // Table state is reset and the refresh scheduler restarted before session services
                // start, so they begin from a clean table state.
                TableStateManager.reset();
                RefreshScheduler scheduler = getAppInstance().refreshScheduler();
                if (scheduler != null) {
                    scheduler.restart();
                }
                appController.startSessionServices();
                // Refers to the anonymous Runnable's own method, not one of the subscription's.
                final Runnable next = this::onWatchlistsReady;

                PersistentSettings2 ps = UserPersistentStorage.instance();

                // Sync is skipped only when user storage exists and needs no sync; null storage
                // also leads to a sync.
                if (ps != null && !ps.needsWatchlistSync()) {
                    next.run();
                } else {
                    WatchlistManager.AsyncWatchlistListener asyncWatchlistListener = new WatchlistManager.AsyncWatchlistListener() {
                        // The login continues after the sync whether or not it succeeded or was
                        // performed.
                        @Override public void onBothResults(boolean success, boolean wasPerformed) {
                            next.run();
                        }
                    };
                    // The listener is attached before the sync starts, so it cannot miss the
                    // result.
                    WatchlistManager.setActive(WatchlistManager.createWatchlistSyncTask(asyncWatchlistListener));
                    WatchlistManager.addListener(asyncWatchlistListener);
                    asyncWatchlistListener.start();
                }
            }

            // Moves the remaining steps onto the worker thread, whichever thread delivered the
            // watchlist result. With no worker thread instance, they are not run.
            private void onWatchlistsReady() {
                WorkerThread workerThread = WorkerThread.getInstance();
                if (workerThread != null) {
                    workerThread.post(this::finishPostLogin);
                }
            }

            // The session is checked again, because it may have ended during the watchlist sync.
            private void finishPostLogin() {
                if (isNotLoggedIn()) {
                    return;
                }
                PdfController pdfController = PdfController.instance();
                if (pdfController != null) {
                    pdfController.onLogin();
                }

                // Only a live login sets the logged-in-once flag.
                if (appController.isLiveLogin()) {
                    final PersistentSettings persistentSettings = getPersistentSettings();
                    if (!persistentSettings.loggedInOnce()) {
                        persistentSettings.setLoggedInOnce(true);
                    }
                }

                appController.onLoginCompleted();

                // The logo download runs on its own thread, so the mobile tour and homepage
                // preload do not wait for it.
                progressDialogState.downloadWhiteLabelIcon();
                showMobileTour();
            }
        });
    }

    /**
     * Has a side effect: when not logged in, it shows the session-expired message, so every caller
     * that returns early has already informed the user.
     */
    private boolean isNotLoggedIn() {
        if (!getAppInstance().isLoggedIn()) {
            messageState.showMessage(TemplateFormatter.get(TemplateFormatter.SESSION_EXPIRED));
            return true;
        }
        return false;
    }

    @Override protected void onUnsubscribed() {
    }

    /**
     * Passes the server's value as an absolute total. A zero value adds 30 instead, as traced in
     * addProgress.
     */
    @Override public void onProgress(int progress) {
        progressDialogState.addProgress(progress, 30);
    }

    /**
     * Clears the DSA state, so consumeErrorText in onLoginError reflects only this attempt.
     */
    @Override public void onAuthStarted() {
        DsaAuthUtil.reset();
    }

    /**
     * Stops the session services and cleans up the SSO parameters after a session ends.
     */
    @Override public void onSessionEnd() {
        prepareLogin();
        appController.stopSessionServices();
        RestWebAppSsoParamsMgr.cleanup();
    }

    @Override public void onPasswordExpiry(long passwordExpiration) {
        if (AppLog.isDebugEnabled()) {
            AppLog.debug("passwordExpiry: " + Long.toString(passwordExpiration));
        }
        // -1 means the password has already expired, and this is reported as a login error. Any
        // other value is put into the warning message; the login's steps, stopped while it shows,
        // go on once it is closed (as after the upgrade notice).
        if (passwordExpiration == -1) {
            String errMsg = ResourceStrings.getString(R.string.YOUR_PWD_IS_EXPIED);
            reportError(errMsg);
        } else {
            String msg = ResourceStrings.getString(R.string.YOUR_PWD_WILL_EXPIRE, new Object[]{String.valueOf(passwordExpiration)});
            messageState.showMessage(msg, this::relogin);
        }
    }

    @Override public boolean isSimulatedTrading() {
        return appController.isSimulatedTrading();
    }

    @Override public boolean isIbKeyOnly() {
        return appController.isIbKeyOnly();
    }

    @Override public boolean isIbKeyEnabled() {
        // An IB Key only setup is always enabled, whatever the persistent setting says.
        if (isIbKeyOnly()) {
            return true;
        } else {
            return PersistentSettings.instance.isIbKeyEnabled();
        }
    }

    @Override public boolean isTokenLogin() {
        return appController.isTokenLogin();
    }

    @Override public boolean isSecureLoginEnabled() {
        return appController.isSecureLoginEnabled();
    }

    @Override public boolean isChallengeEnabled() {
        return appController.isChallengeEnabled();
    }

    @Override public TokenType getTokenType() {
        return appController.getTokenType();
    }

    @Override public void onSecondFactorChallenge(final AuthProcessor requestor, final SecondFactorChallenge.Options params) {
        int result;
        // ODE takes precedence over SDSA when both are set. Types 8, 7 and 3 all pass through
        // TwoFactorState's default branch to AuthenticationState, since only type 4 checks SDSA.
        if (params.useOde()) {
            result = 8;
        } else if (params.useSdsa()) {
            result = 7;
        } else {
            result = 3;
        }

        showAuthDialog( requestor, result );
    }

    @Override public void onTokenChallenge(final TokenChallengeRequest requestor) {
        // Type 4 is the only type for which TwoFactorState checks SDSA.
        showAuthDialog(requestor, 4);
    }

    @Override public void onAuthentication(final AuthProcessor requestor) {
        showAuthDialog(requestor, 2);
    }

    @Override public void onGridChallenge(final GridChallengeRequest requestor) {
        showAuthDialog(requestor, 1);
    }

    @Override public void onSecondFactorSelection(SecondFactorSelectionRequest requestor) {
        showAuthDialog( requestor, 6 );
    }

    /**
     * Pauses the auth timeout and stores the processor before TwoFactorState starts, because its
     * doAction and AuthenticationState read it through getAuthProcessor. Telemetry starts only for
     * valid code types.
     */
    private void showAuthDialog(AuthProcessor requestor, final int authType) {
        Control.getInstance().timers().authTimeout().pause();
        loginManager.setAuthProcessor(requestor);
        if (AuthLogic.isValidCodeType(authType)) {
            LoginTelemetryManager.INSTANCE.secondFactorStart(requestor.challengeType());
        }
        twoFactorState.setState(authType);
    }

    @Override public void onPermanentTokenRequest(PermanentTokenRequest requestor) {
        Control.getInstance().timers().authTimeout().pause();
        permanentTokenState.setAuthParams(requestor);
    }

    @Override public AuthHandler getAuthProcessors() {
        return AppInstance.instance().authProcessors();
    }

    @Override public boolean isConsentSatisfied() {
        // Satisfied when Control needs no consent, or when consent was given.
        return !Control.getInstance().requiresConsent() || getPersistentSettings().consentGiven();
    }

    @Override public boolean isIbKeyAuthRequired() {
        return AccountInfo.isIbKeyAuthRequired();
    }

    @Override public void setAuthListener(AuthState.Listener listener) {
        loginManager.setAuthListener(listener);
    }

    @Override public boolean isLoginInProgress() {
        return loginManager.isLoginInProgress();
    }

    void setConnectingProgress(boolean isRedirecting, boolean isReconnecting) {
        setConnectingProgress(isRedirecting, isReconnecting, false);
    }

    /**
     * The total is absolute and never lowers progress: 50 when redirecting, else 10. For the
     * message, reconnecting is tested first (REDIRECTING text), then redirecting (CONNECTING),
     * then a read-only login not flagged as RO, and LOGGING_IN is the fallback.
     */
    void setConnectingProgress(boolean isRedirecting, boolean isReconnecting, boolean isRO) {
        progressDialogState.setVisible(true);
        progressDialogState.addProgress(isRedirecting ? 50 : 10, 0);
        progressDialogState.showMessage(ResourceStrings.getString(isReconnecting ? R.string.REDIRECTING :
                isRedirecting ? R.string.CONNECTING :
                        (appController.isReadOnlyLogin() && !isRO) ? R.string.CONNECTING_READ_ONLY_ACCESS : R.string.LOGGING_IN));
    }

    /**
     * Downloads the logo of a white labeled build.
     */
    private class WhiteLabelLogoLoader {

        /**
         * Construction starts the download at once; the instance itself is not kept.
         */
        private WhiteLabelLogoLoader() {
            load();
        }

        void load() {
            final String logoUrl;
            // Only a white label build that is not a demo build downloads a logo. With an empty
            // URL, nothing starts and no telemetry is recorded.
            if (Control.isWhiteLabel() && !Control.isDemoBuild()) {
                logoUrl = Control.getInstance().logoUrl();
            } else {
                logoUrl = null;
            }

            if (AppLog.isNotEmpty(logoUrl)) {
                LoginTelemetryManager.INSTANCE.downloadWlbIconStart();
                new NamedThread("Whitelabeled logo loader") {
                    @Override public void runGuarded() {
                        AppLog.log("Loading white labeled logo...", true);
                        RemoteFileClient.download(null, logoUrl, new FileLoader.DataListener() {
                            @Override public void processData(byte[] bytes, String fileName, String mimeType) {
                                // Empty or null data leaves the logo as it is, but the download
                                // telemetry is closed in every case.
                                if (bytes != null && bytes.length > 0) {
                                    try {
                                        Bitmap logoIcon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        AppInstance.instance().setLogo(logoIcon);
                                    } catch (Exception th) {
                                        AppLog.err("Can't create Logo Icon", th);
                                    }
                                }
                                LoginTelemetryManager.INSTANCE.downloadWlbIconEnd();
                            }
                        });
                    }
                }.start();
            }
        }
    }

    private void showMobileTour() {
        // When the tour flag is already set, the links request is skipped and the homepage preload
        // follows at once.
        if( PersistentFlags.MOBILE_TOUR_NEW.flag().isSet() ) {
            preloadHomepage();
        } else {
            LinksCache.getInstance().requestLinks("mobile_tour", new LinksCallback() {
                @Override public void onLinks(Map<String, List<LinkItem>> response) {
                    // The tour's screen opens once, over the login screen (when one is shown); the login
                    // goes on after it.
                    if (LinksCache.firstLinkOf("mobile_tour", response) != null) {
                        runOnUi(() -> {
                            Activity activity = activity();
                            // With no activity bound, the tour is skipped but the flag stays
                            // unset.
                            if (activity != null && !PersistentFlags.MOBILE_TOUR_NEW.flag().isSet()) {
                                PersistentFlags.MOBILE_TOUR_NEW.flag().set(true);
                                activity.startActivity(new Intent(activity, MobileTourActivity.class));
                            }
                            // the login goes on off the UI thread (it sends requests)
                            WorkerThread.getInstance().post(LoginSubscription.this::preloadHomepage);
                        });
                    } else {
                        preloadHomepage();
                    }
                }

                // Failing to get the tour links does not block the login: the preload follows
                // anyway.
                @Override public void onError(String error) {
                    preloadHomepage();
                    AppLog.warning("WhiteLabelIconDownloadState: failed to get mobile_tour");
                }
            });
        }
    }

    private void preloadHomepage() {
        final PersistentSettings2 s = UserPersistentStorage.instance();

        // Login finishes without preloading when user storage disables it or when cookies are
        // unsupported. The && binds tighter than ||, so null storage still finishes whenever
        // cookies are unsupported.
        if( s != null && s.isHomepagePreloadDisabled() || !GuardedWebView.isCookieSupported() ) {
            finishLogin();
        } else {
            final RestWebAppDescriptor rwd = RestWebAppDescriptor.findDescriptor(WebAppType.HOMEPAGE);
            final Activity activity = activity();

            // Both the homepage descriptor and a bound activity are needed; otherwise telemetry is
            // closed and the login finishes.
            if (rwd != null && activity != null) {
                try {
                    // A saved homepage URL is preferred; an empty one falls back to the
                    // descriptor's base URL.
                    String url = PersistentSettings.instance.homepageUrl();
                    if (AppLog.isEmpty(url)) {
                        url = rwd.getRestDescriptor().getBaseUrl();
                    }

                    // The SSO links request runs alongside the preload and is not awaited; its
                    // result only fetches or logs the SSO parameters.
                    if (!rwd.getRestDescriptor().isSkipSsoAuthentication()) {
                        LoginTelemetryManager.INSTANCE.getLinksStart();
                        LinksCache.getInstance().requestLinks("dam_sso", new LinksCallback() {
                            @Override public void onLinks(Map<String, List<LinkItem>> response) {
                                LoginTelemetryManager.INSTANCE.getLinksEnd();
                                RestWebAppSsoParamsMgr.requestOrGetSsoParams(new RestWebAppSsoParamsMgr.SsoListener() {
                                    @Override public void onSsoParamsReceived(RestWebAppSsoParamsMgr.SsoParams params) {
                                        AppLog.debug("LoginSubscription.preLoadHomepage SSO params received. Params validity: " + params.isValid());
                                        // Each listener removes itself, so it reacts to a single
                                        // result.
                                        RestWebAppSsoParamsMgr.removeListener(this);
                                    }

                                    @Override public void onSsoRequestFailed(String error) {
                                        AppLog.warning("LoginSubscription.preLoadHomepage SSO error occured: " + error);
                                        RestWebAppSsoParamsMgr.removeListener(this);
                                    }
                                });
                            }

                            @Override public void onError(String error) {
                                LoginTelemetryManager.INSTANCE.getLinksEnd();
                                AppLog.warning("LoginSubscription.preLoadHomepage can't receive link for SSO URL. Reason: " + error);
                            }
                        });
                    }

                    // Whatever the preloader reports through this listener closes the preload
                    // telemetry and finishes the login.
                    final HomepagePreloader.Listener listener = loadedUrl -> onHomepageLoadFailed(loadedUrl);

                    final String homepageUrl = url;
                    // The WebView is built on the activity's UI thread, which Android requires for
                    // WebView use.
                    activity.runOnUiThread(() -> loadHomepageInWebView(activity, listener, homepageUrl));

                } catch (Exception e) {
                    AppLog.err("Preload Homepage webapp failed ", e);
                    LoginTelemetryManager.INSTANCE.homePagePreloadEnd();
                    finishLogin();
                }
            } else {
                AppLog.warning("Preload Homepage webapp failed. descriptor = " + rwd + " activity = " + activity);
                LoginTelemetryManager.INSTANCE.homePagePreloadEnd();
                finishLogin();
            }
        }
    }

    private void onHomepageLoadFailed(String url) {
        LoginTelemetryManager.INSTANCE.homePagePreloadEnd();
        finishLogin();
    }

    private void loadHomepageInWebView(final Activity activity, HomepagePreloader.Listener listener, String url) {
        try {
            LoginTelemetryManager.INSTANCE.homePagePreloadStart();
            ViewUtils.prepareWebView(activity);

            WebView myWebView = new WebView(activity);

            final HomepagePreloader preloader = new HomepagePreloader( listener );

            // The preloader serves as both the JavaScript interface named "native" and the
            // WebViewClient. It is started before loadUrl so it can report on the load.
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.addJavascriptInterface(preloader, "native");

            myWebView.setWebViewClient( preloader );
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            preloader.start();
            myWebView.loadUrl( url );
            AppLog.log("LoginSubscription.preLoadHomepage using URL " + url, true);

            LanguageManager.applySavedLocale( activity );

        } catch( Throwable e ) {
            AppLog.warning("LoginSubscription.preLoadHomepage. Error occured: " + e.getMessage());
            LoginTelemetryManager.INSTANCE.homePagePreloadEnd();
            finishLogin();
        }
    }

    /**
     * The last step of the chain. It records telemetry and marks the login complete on Control,
     * then restarts NavMenuState, whose showImpl moves the user to navigation.
     */
    void finishLogin() {
        LoginTelemetryManager.INSTANCE.finish();

        PersistentSettings2 s = UserPersistentStorage.instance();

        Class mainActivity = s != null ? s.mainActivityClass() : null;
        LoginTelemetryManager.INSTANCE.loginFinished( !mainActivities.contains( mainActivity ) );
        getAppInstance().onLoginComplete();
        navMenuState.refresh();
    }

    /**
     * Runs when the progress dialog is cancelled. It flags the login as cancelled, deactivates the
     * progress state if it is current, refreshes the activity and records a USER_CANCEL
     * disconnect.
     */
    private void onLoginFinished(Activity a) {
        LoginFlags.setCancelled(true);
        ActivityBase<Activity>.State acc = activeState();

        if (acc instanceof ProgressDialogState) {
            acc.deactivate();
        }

        refreshActivity(a);

        DisconnectTracker.onDisconnect(DisconnectReason.USER_CANCEL, true, LoginError.UNKNOWN);

        LoginTelemetryManager.INSTANCE.userCancel();
    }

    /**
     * Posts the refresh to the activity's UI thread; a null activity is ignored.
     */
    private void refreshActivity(final Activity a) {
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    ViewUtils.refresh(a);
                }
            });
        }
    }

    private void prepareLogin() {
    }

    /** An intent of the login screen that shows the message (an error when asked) once it opens. */
    private static Intent createMessageIntent(android.content.Context context, String message, String title, boolean error) {
        // LogoutState passes a null title and marks the message as an error.
        return new Intent(context, getLoginActivityClass())
                .putExtra("atws.login.message", message)
                .putExtra("atws.login.message.title", title)
                .putExtra("atws.login.message.error", error);
    }
}
