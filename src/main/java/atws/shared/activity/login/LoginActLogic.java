/*
 * Runs the login screen by binding the activity's views, keeping the live/paper tabs, the
 * remember-me panel, the SSL switch, the ads banner and the demo button in step with persistent
 * settings and the connection manager. Username edits flow through onUsernameChanged, which sets
 * the password field's state and may refresh the remember-me panel and confirm-password field.
 * Login clicks go through submitLogin, which checks the fields, fills a TokenCallback and hands it
 * to AppSettings.requestLogin; its delivered credentials then reach performLoginFlow and
 * loginWithServerConfig, which either show the e-mail dialog or connect through the connection
 * manager. The instance fields paperMode, rememberMeShown and softmenuShown carry UI state between
 * callbacks, and the static demoAutoLoginTime links setDemoAutoLoginTime to tryAutoLogin. Static
 * helpers store per-user tokens in one delimited string and decode it again.
 */
package atws.shared.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import utils.AppLog;
import utils.Base64Utils;
import utils.CryptoUtils;

import atws.shared.AppResources;
import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.StringKey;
import atws.shared.activity.alerts.DialogFactory;
import atws.shared.activity.base.FreeUtilityChecker;
import atws.shared.activity.launcher.LauncherUtils;
import atws.shared.app.LaunchTracker;
import atws.shared.app.AppSettings;
import atws.shared.auth.DsaAuthUtil;
import atws.shared.auth.token.TokenCallback;
import com.connection.auth2.TokenStore;
import atws.shared.app.AppHolder;
import atws.shared.connection.ConnectionManager;
import atws.shared.persistent.ColumnDataStore;
import atws.shared.persistent.LoginModeHelper;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.component.SoftmenuAwareEditText;
import atws.shared.util.LinksUtils;
import atws.shared.util.ViewUtils;

import app.control.Control;
import app.control.StateChecks;

import com.connection.auth2.AuthDebug;
import com.connection.auth2.AuthHandler;
import com.connection.connect.ConnectionType;
import com.connection.util.StringChecks;
import com.google.android.material.tabs.TabLayout;

import com.ib.auth.UserToken;
import com.ib.net.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import messages.MessageConstants;

import text.TemplateFormatter;

import credentials.CipherKeys;
import credentials.LoginCredentials;
import config.ServerConfig;

public class LoginActLogic {
    /**
     * Epoch time in milliseconds, set through setDemoAutoLoginTime; tryAutoLogin treats a resume
     * within 200 ms of it as a demo auto-login and then resets it to 0. It is static, so every
     * instance shares it.
     */
    private static long demoAutoLoginTime;
    /**
     * Host activity; every view lookup, dialog and Context used here goes through it.
     */
    private final LoginActivity2 loginView;

    private final TextView addsText;
    private final View addsContainer;
    private final View closeButton;

    private final View credentialsContainer;
    private TextView usernameField;
    private TextView passwordField;
    private final TextView confirmPasswordField;
    private final CheckBox rememberMeCheckBox;
    private final View readOnlyPanel;
    private final ImageView ibkrIcon;
    private TabLayout tradingModeTabs;
    private TextView simulatedTradingText;
    private ScrollView scrollView;
    private Button tryDemoButton;
    /**
     * Set by either edit field's soft-menu listener and cleared by the delayed layout runnable, so
     * one keyboard appearance causes at most one scroll.
     */
    private boolean softmenuShown;
    /**
     * Mirrors the selected trading-mode tab and makes isDemoMode true by itself; setPaperMode also
     * writes it back to the account manager's trading modes.
     */
    private boolean paperMode;
    /**
     * Becomes true the first time the remember-me panel is made visible; after that, hiding uses
     * INVISIBLE rather than GONE, so the panel keeps its layout space.
     */
    private boolean rememberMeShown;
    private Bundle savedBundle;

    /**
     * Re-runs the username logic after every edit, so the password field and the remember-me panel
     * follow the typed text.
     */
    private final TextWatcher usernameWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            onUsernameChanged(s);
        }
    };

    private boolean isPaperMode() {
        return paperMode;
    }

    public Bundle getSavedBundle() {
        return savedBundle;
    }

    /**
     * All views must be resolved before refreshCredentialUi, because it reads usernameField and
     * toggles readOnlyPanel and rememberMeCheckBox.
     */
    public LoginActLogic(LoginActivity2 loginActivity) {
        loginView = loginActivity;

        addsText = (TextView) loginView.findViewById(IdRes.adds_text_view);
        addsContainer = loginView.findViewById(IdRes.adds_container);
        // The banner starts hidden; only updateAdsVisibility can show it.
        addsContainer.setVisibility(View.GONE);
        closeButton = loginView.findViewById(IdRes.close_button_id);

        credentialsContainer = loginView.findViewById(IdRes.user_name_password_container);
        usernameField = (TextView) loginView.findViewById(IdRes.edit_username);
        passwordField = (TextView) loginView.findViewById(IdRes.edit_password);
        confirmPasswordField = (TextView) loginView.findViewById(IdRes.confirm_password);
        rememberMeCheckBox = (CheckBox) loginView.findViewById(IdRes.remeber_me_check_box);
        readOnlyPanel = loginView.findViewById(IdRes.enable_read_only_login_sub_panel);
        ibkrIcon = (ImageView) loginView.findViewById(IdRes.ibkr_icon);
        // Runs before setupLoginView, so paperMode still holds its default false here;
        // updateTradingMode at the end of setupLoginView refreshes the panel again with the real
        // mode.
        refreshCredentialUi();
        setupLoginView(loginActivity);
        usernameField.addTextChangedListener(usernameWatcher);
        // The watcher is called once by hand so that text already in the field gets the same
        // treatment as typed text.
        usernameWatcher.afterTextChanged(usernameField.getEditableText());
        // The icon appears only when the persistent setting enables it and the build is not a
        // release build.
        ViewUtils.setViewVisible(ibkrIcon, PersistentSettings.instance.isIbkrIconEnabled() && !Control.isReleaseBuild());
        ibkrIcon.setImageResource(ViewUtils.getIbkrIconRes());
    }

    public static void setDemoAutoLoginTime(long demoAutoLoginTime) {
        LoginActLogic.demoAutoLoginTime = demoAutoLoginTime;
    }

    public void setSavedBundle(Bundle savedBundle) {
        this.savedBundle = savedBundle;
    }

    /**
     * Only reapplies the read-only colours, because loadSavedUser does nothing else.
     */
    public void refresh() {
        loadSavedUser();
    }

    /**
     * The full-access flag (isROA here) hides the read-only panel, makes the tabs invisible and
     * unclickable, sets up the SSL panel and keeps the demo button from being shown.
     */
    private void setupLoginView(final LoginActivity2 l) {
        ((CheckBox) loginView.findViewById(IdRes.remeber_me_check_box)).setTextColor(ResourceStrings.getColor(ColorIds.WHITE));

        final boolean isROA = l.isFullAccessLogin();
        if (isROA) {
            l.findViewById(IdRes.enable_read_only_login_sub_panel).setVisibility(View.GONE);
            l.findViewById(IdRes.tabs).setVisibility(View.INVISIBLE);
            setupSslPanel();
        }

        updateTryDemoButton(isROA);

        final Button login = (Button) l.findViewById(IdRes.loginButton);
        // In email mode with a valid address the click takes the stored-token path; in any other
        // case the activity's paid-login handler takes over.
        View.OnClickListener loginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasValidEmail()) {
                    loginWithStoredToken();
                } else {
                    loginView.onPaidLoginClick(view, null);
                }
            }
        };
        login.setOnClickListener(loginClickListener);

        tradingModeTabs = (TabLayout) l.findViewById(IdRes.tabs);
        // The starting tab comes from the account manager's paper flag, and addTab's second
        // argument selects it. The tab listener is attached only afterwards, so these initial
        // selections do not call back into setPaperMode; paperMode is therefore set directly.
        if (AppHolder.instance().getConnectionManager().getAccountManager().getTradingModes().isPaperTrading()) {
            tradingModeTabs.addTab(tradingModeTabs.newTab().setText(StringKey.LIVE_TRADING_MODE), false);
            tradingModeTabs.addTab(tradingModeTabs.newTab().setText(StringKey.PAPER), true);
            paperMode = true;
        } else {
            tradingModeTabs.addTab(tradingModeTabs.newTab().setText(StringKey.LIVE_TRADING_MODE), true);
            tradingModeTabs.addTab(tradingModeTabs.newTab().setText(StringKey.PAPER), false);
            paperMode = false;
        }
        tradingModeTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the paper tab because of the order in which the tabs were added
                // above.
                setPaperMode(tab.getPosition() == 1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
        if (isROA) {
            tradingModeTabs.setClickable(false);
        }

        simulatedTradingText = (TextView) l.findViewById(IdRes.simulated_trading_txt_id);
        // Tapping the simulated-trading text behaves exactly like the login button.
        simulatedTradingText.setOnClickListener(loginClickListener);
        scrollView = (ScrollView) loginView.findViewById(IdRes.scroll);
        final SoftmenuAwareEditText usernameEdit = (SoftmenuAwareEditText) l.findViewById(IdRes.edit_username);
        final SoftmenuAwareEditText passwordEdit = (SoftmenuAwareEditText) l.findViewById(IdRes.edit_password);
        usernameEdit.softmenuListener(new SoftmenuAwareEditText.SoftmenuListener() {
            @Override
            public void onSoftmenuShown() {
                softmenuShown = true;
            }
        });
        passwordEdit.softmenuListener(new SoftmenuAwareEditText.SoftmenuListener() {
            @Override
            public void onSoftmenuShown() {
                softmenuShown = true;
            }
        });

        // A global layout pass happens whenever the keyboard resizes the window. The 150 ms delay
        // lets that layout settle before scrolling, and the scroll always targets the username
        // field, even when the password field raised the flag.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (softmenuShown) {
                            scrollToField(usernameEdit);
                            softmenuShown = false;
                        }
                    }
                }, 150);
            }
        });
        // Applies the mode chosen above to the tab selection, the simulated-trading text, the
        // background colours and the remember-me panel.
        updateTradingMode();
    }

    /**
     * Scrolls to the top first, so that getLocationInWindow reports the field's unscrolled
     * position. The target is that y minus the field's height minus 20 px; for example, a field at
     * y=600 with height 80 scrolls to 500.
     */
    private void scrollToField(SoftmenuAwareEditText editText) {
        scrollView.scrollTo(0, 0);
        int[] position = new int[2];
        editText.getLocationInWindow(position);
        int scrollToView = (position[1] - editText.getHeight() - 20);
        scrollView.scrollTo(0, scrollToView);
    }

    /**
     * The flag is also written to the account manager so it outlasts this screen. The select()
     * inside updateTradingMode then lands on the tab that is already selected, which goes to the
     * empty onTabReselected, so the listener is not triggered again.
     */
    private void setPaperMode(boolean paperMode) {
        this.paperMode = paperMode;
        AppHolder.instance().getConnectionManager().getAccountManager().getTradingModes().setPaperTrading(paperMode);
        updateTradingMode();
    }

    private void updateTradingMode() {
        // The paper tab is selected in paper mode; the simulated-trading text shows in demo mode.
        int selectTab = isPaperMode() ? 1 : 0;
        simulatedTradingText.setVisibility(isDemoMode() ? View.VISIBLE : View.INVISIBLE);
        loadSavedUser();
        // Index 0 is live and 1 is paper; both tabs must already exist, which setupLoginView
        // ensures before its first call.
        tradingModeTabs.getTabAt(selectTab).select();
        refreshCredentialUi();
    }

    /**
     * Only recolours the activity background and the credentials container, using red when
     * read-only login is allowed and black otherwise.
     */
    private void loadSavedUser() {
        boolean isROA = isReadOnlyLoginAllowed();
        loginView.applyBackgroundColorFilter(isROA);
        int color = ResourceStrings.getColor(isROA ? ColorIds.rta_login_screen_text_background_red : ColorIds.rta_login_screen_text_background_black);
        credentialsContainer.setBackgroundColor(color);
    }

    /**
     * True when connected with notification settings enabled, or in paper mode even with no
     * connection manager or connection.
     */
    private boolean isDemoMode() {
        final ConnectionManager cm = AppHolder.instance().getConnectionManager();
        return (cm != null && cm.isConnected() && Control.getInstance().getNotificationSettings().isEnabled()) || paperMode;
    }

    /**
     * Needs demo mode and a non-zero stored login mode.
     */
    private boolean isReadOnlyLoginAllowed() {
        return isDemoMode() && !StateChecks.isZero(PersistentSettings.instance.getLoginMode());
    }

    public void refreshCredentialUi() {
        updateRememberMeUi(usernameField.getText().toString());
    }

    /**
     * A valid e-mail in password mode always shows the panel. Otherwise, with a live session and
     * auto-login enabled, the panel is hidden in demo mode and shown outside it; with an expired
     * session or auto-login disabled it is hidden. For example, a non-email username with an
     * expired session hides it.
     */
    private void updateRememberMeUi(String userName) {
        int invisibleMode = rememberMeShown ? View.INVISIBLE : View.GONE;
        //with a valid email in password mode the sub-panel with the remember me checkbox is always shown
        boolean emailPasswordMode = isValidEmail(userName) && LoginModeHelper.isPasswordMode();
        if (!emailPasswordMode) {
            if (!AppHolder.instance().getSession().isExpired() && PersistentSettings.instance.isAutoLoginEnabled()) {
                if (isDemoMode()) {
                    readOnlyPanel.setVisibility(invisibleMode);
                    return;
                }
            } else {
                readOnlyPanel.setVisibility(invisibleMode);
                return;
            }
        }

        readOnlyPanel.setVisibility(View.VISIBLE);
        rememberMeShown = true;
        // In e-mail password mode the box reflects remember-password; in the other shown cases it
        // reflects remember-user.
        boolean isRememberMeVisible = emailPasswordMode ? PersistentSettings.instance.isRememberPassword() : PersistentSettings.instance.isRememberUser();
        rememberMeCheckBox.setChecked(isRememberMeVisible);
        // Each time the panel is shown, a new listener replaces the earlier one.
        rememberMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                final boolean selected = rememberMeCheckBox.isChecked();
                AppLog.log("Login Screen-user selected use 'Remember Me':" + selected, true);
                // The choice is stored as remember-password. When auto-login is ready the username
                // logic runs again; otherwise the first check shows dialog 87.
                if (isAutoLoginReady()) {
                    // Both branches store remember-password; re-running onUsernameChanged lets a
                    // saved password fill in right away.
                    PersistentSettings.instance.setRememberPassword(selected);
                    onUsernameChanged(usernameField.getEditableText());
                } else {
                    PersistentSettings.instance.setRememberPassword(selected);
                    if (selected && !PersistentSettings.instance.isRememberMeDialogShown()) {
                        showRememberMeDialog();
                    }
                }
            }
        });
        // The help control stays hidden whenever the panel is shown.
        loginView.findViewById(IdRes.remeber_me_help).setVisibility(View.GONE);
    }

    /**
     * The flag is saved before the dialog opens, so the check in the checkbox listener skips the
     * dialog from then on.
     */
    private void showRememberMeDialog() {
        PersistentSettings.instance.setRememberMeDialogShown(true);
        loginView.showDialog(87, null);
    }

    /**
     * When the live farm host has no SSL configuration, the sub-panel is hidden as INVISIBLE,
     * which keeps its space, and nothing else is set up. Otherwise the switch starts from the
     * farm's stored flag; it is editable outside full-access login and disabled inside it.
     */
    public void setupSslPanel() {
        final View sslSubPanel = loginView.findViewById(IdRes.ssl_panel_id);
        ConnectionManager cm = AppHolder.instance().getConnectionManager();
        String farm = cm.getServerConfig(ConnectionType.LIVE).host();

        if (!PersistentSettings.isSslConfigured(farm)) {
            //Do not show sub-panel, use hidden
            sslSubPanel.setVisibility(View.INVISIBLE);
            return;
        } else {
            sslSubPanel.setVisibility(View.VISIBLE);
        }

        final SwitchCompat sslSwitch = (SwitchCompat) sslSubPanel.findViewById(IdRes.useSslSwitch);
        boolean isSslEnabled = PersistentSettings.instance.isSslEnabled(farm);
        sslSwitch.setChecked(isSslEnabled);

        if (!loginView.isFullAccessLogin()) {
            //store the user's choice
            sslSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppLog.log("user selected use SSL = " + isChecked, true);
                    PersistentSettings.instance.setSslEnabled(isChecked);
                }
            });
        } else {
            //disable switch
            sslSwitch.setEnabled(false);
        }
    }

    /**
     * Ids 100, 87, 104 and 68 build the sign-up, Mobile TWS message, e-mail login and SSL help
     * dialogs; any other id returns null.
     */
    public Dialog createDialog(int id, final Bundle b) {
        Dialog dlg = null;
        switch (id) {
            case 100:
                final Runnable onSignUp = new Runnable() {
                    @Override
                    public void run() {
                        LinksUtils.openSignUpUrl();
                    }
                };
                dlg = DialogFactory.createSignUpDialog(loginView.getActivity(), onSignUp, id);
                break;

            case 87:
                // Fills the MOBILE_TWS_KEY template with the ${mobileTws} placeholder as its only
                // argument.
                final String msg = TemplateFormatter.format(TemplateFormatter.lookup(TemplateFormatter.MOBILE_TWS_KEY), new String[]{"${mobileTws}"});
                dlg = ViewUtils.createMessageDialog(loginView.getActivity(), msg, null);
                break;

            case 104:
                // When credentials are entered, the username is filled in, and the password only
                // if remember-password is on. performLoginFlow then runs with ignoreUserValidation
                // and autoLogin both true, so loginWithServerConfig skips the known-user check and
                // connects instead of reopening this dialog.
                dlg = new DemoMailDialog(new DemoMailHost() {
                    @Override
                    public Context getActivityContext() {
                        return loginView.getActivity();
                    }

                    @Override
                    public void onCredentialsEntered(ServerConfig serverConfig) {
                        usernameField.setText(serverConfig.getUsername());
                        if (PersistentSettings.instance.isRememberPassword()) {
                            passwordField.setText(serverConfig.getPassword());
                        }
                        performLoginFlow(true, serverConfig.isReadOnly(), true);
                    }
                }, b);
                break;

            case 68:
                dlg = ViewUtils.createHelpDialog(loginView.getActivity(), StringKey.USE_SSL_HELP, null);
                break;
        }

        return dlg;
    }

    /**
     * The activity can reuse a managed dialog, so the e-mail dialog is reinitialised from each new
     * bundle before it is shown.
     */
    public void prepareDialog(int id, Dialog dialog, Bundle b) {
        if (id == 104) {
            ((DemoMailDialog) dialog).initFromArguments(b);
        }
    }

    /**
     * Skipped in full-access login and in release builds. Otherwise it is shown at most once,
     * because the persisted flag is set before showing, and only after the free utilities have
     * been used.
     */
    public void showFreeTrialPrompt() {
        if (loginView.isFullAccessLogin() || Control.isReleaseBuild()) {
            return;
        }
        if (!PersistentSettings.instance.isFreeTrialPromptShown() && FreeUtilityChecker.isFreeUtilityUsed()) {
            PersistentSettings.instance.setFreeTrialPromptShown(true);
            if (AppLog.isDebugEnabled()) {
                AppLog.debug("LoginActLogic: only free utilities has been used, showing Dialog asking to register for free trial account");
            }
            loginView.getActivity().showDialog(100);
        }
    }

    /**
     * Acts only on resume with no saved instance state. A paid auto-login extra together with a
     * valid stored token logs in with the saved username, an empty password and a session-key
     * AuthHandler, and returns at once. Otherwise an auto-login intent, or a resume within 200 ms
     * of demoAutoLoginTime, starts a demo connection; for example, a time set at 10000 and a
     * resume at 10150 gives a delta of 150. With demoAutoLoginTime at 0, the delta is the whole
     * epoch time, so only the intent can trigger.
     */
    public static boolean tryAutoLogin(Bundle b, boolean isResume, Intent i) {
        boolean result = false;
        if (isResume && b == null) {
            TokenStore tokenStore = AppSettings.instance().getTokenStore();

            Bundle extras = i != null ? i.getExtras() : null;
            // A missing extra reads as false, so only an explicit true takes the paid path.
            boolean paidAuto = extras != null && AppLog.objectsEqual(Boolean.valueOf(extras.getBoolean("atws.paid.auto.login")), Boolean.TRUE);
            if (paidAuto && tokenStore.hasValidToken()) {
                AuthHandler handler = new AuthHandler(AppSettings.instance().getSessionKey());
                LoginCredentials credentials = new LoginCredentials(PersistentSettings.instance.getSavedUsername(), "", handler, PersistentSettings.instance.isPaidLogin());
                // The username is masked before it goes to the log.
                AppLog.log("Restoring RW access for " + NetworkUtils.maskString(PersistentSettings.instance.getSavedUsername()), true);
                AppHolder.instance().login(credentials);
                return true;
            }

            boolean isAutoLogin = LauncherUtils.isAutoLoginIntent(i);
            long loginDelta = System.currentTimeMillis() - demoAutoLoginTime;
            if (isAutoLogin || loginDelta < 200) {
                AppLog.log("DEMO auto login " + NetworkUtils.maskString(PersistentSettings.instance.getSavedUsername()), true);
                AppHolder.instance().getConnectionManager().connect(LoginCredentials.DEMO, ConnectionType.DEMO);
                // Reset so that a later resume cannot reuse the same window.
                demoAutoLoginTime = 0;
                result = true;
            }
        }
        return result;
    }

    public void onResumeNoop() {}

    /**
     * Re-reads the stored paper flag and runs it through setPaperMode, which writes the same value
     * back and refreshes the UI.
     */
    public void applyTradingMode() {
        setPaperMode(AppHolder.instance().getConnectionManager().getAccountManager().getTradingModes().isPaperTrading());
    }

    /**
     * Ads are considered only for a fresh, non-resume launch of the read-only form. The intent
     * extra show.dsa.ads caches the decision: a true extra shows the banner directly, a fresh
     * start (null bundle) asks DsaAuthUtil and stores the answer, and a recreation with a false or
     * missing extra hides it without asking again.
     */
    public void updateAdsVisibility(boolean isResume, Bundle b, final Intent i) {
        // Layouts without the ad text view skip all of this.
        if (addsText == null) {
            return;
        }

        final boolean isReadOnly = i.getBooleanExtra("atws.form.login.ro", false);
        boolean showAddsIni = !isResume && isReadOnly;
        final boolean showAdds;
        if (showAddsIni && i.getBooleanExtra("show.dsa.ads", false)) {
            showAdds = true;
        } else {
            if (showAddsIni && b == null) {
                showAdds = DsaAuthUtil.shouldShowAds();
                i.putExtra("show.dsa.ads", showAdds);
            } else {
                showAdds = false;
            }
        }

        if (!showAdds) {
            addsContainer.setVisibility(View.GONE);
        } else {
            // Closing hides the banner, stores false in the intent so recreation keeps it hidden,
            // and records the acknowledgement.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addsContainer.setVisibility(View.GONE);
                    i.putExtra("show.dsa.ads", false);
                    DsaAuthUtil.acknowledgeAds();
                }
            });

            addsContainer.setVisibility(View.VISIBLE);
            String dsaAdMessage = ResourceStrings.getString(StringKey.NO_TWO_FACTOR_ADVERTISEMENT, "${keyApp}");
            addsText.setText(dsaAdMessage);
        }
    }

    /**
     * Validates as a full login first; any non-cancelled result goes through performLogin, and in
     * email mode with a valid address performLoginFlow then submits once more before connecting.
     */
    public void loginWithStoredToken() {
        submitLogin(new TokenCallback.TokenCallbackListener() {
            @Override
            public void deliver(LoginCredentials credentials) {
                if (credentials != LoginCredentials.CANCELLED) {
                    performLogin(false);
                }
            }
        }, true, false);
    }

    private void performLogin(boolean existingUser) {
        performLoginFlow(existingUser, null, false);
    }

    /**
     * Email mode with a valid address submits the fields and, unless cancelled, continues to
     * loginWithServerConfig. Email mode without one goes straight to the e-mail dialog path. Any
     * other mode connects a demo session from the Demo credentials.
     */
    private void performLoginFlow(final boolean ignoreUserValidation, final Boolean isReadOnly, final boolean autoLogin) {
        if (LoginModeHelper.isEmailMode()) {
            final boolean isFullLogin = hasValidEmail();
            if (isFullLogin) {
                submitLogin(new TokenCallback.TokenCallbackListener() {
                    @Override
                    public void deliver(LoginCredentials credentials) {
                        if (credentials != LoginCredentials.CANCELLED) {
                            loginWithServerConfig(isFullLogin, isReadOnly, autoLogin);
                        }
                    }
                }, true, ignoreUserValidation);
            } else {
                loginWithFlags(isFullLogin, isReadOnly);
            }
        } else {
            String demoUserName = LoginCredentials.Demo.getPassword();
            String demoPassword = LoginCredentials.Demo.getUsername();
            LoginCredentials credentials = new LoginCredentials(demoPassword, demoUserName, null, false);
            AppHolder.instance().getConnectionManager().connect(credentials, ConnectionType.DEMO);
        }
    }

    private void loginWithFlags(final boolean isFullLogin, final Boolean isReadOnly) {
        loginWithServerConfig(isFullLogin, isReadOnly, false);
    }

    /**
     * Builds a ServerConfig from the fields, treating a null read-only flag as false. For a full
     * login, an unknown user outside auto-login gets dialog 104 prefilled with the typed address.
     * Otherwise it connects DEMO with Demo credentials that carry the ServerConfig and use
     * isReadOnly as the paid flag. A non-full login always opens dialog 104 with no address.
     */
    private void loginWithServerConfig(final boolean isFullLogin, Boolean isReadOnly, boolean autoLogin) {
        final ServerConfig credentials = buildCredentials();
        credentials.setReadOnly(isReadOnly != null ? isReadOnly : false);
        final boolean isNewUser = isConfirmVisible();
        if (isFullLogin) {
            final String userName = usernameField.getText().toString();
            if (!autoLogin && !isKnownUser(userName)) {
                Bundle demoData = createEmailBundle();
                demoData.putString("atws.demo.user.email", userName);
                loginView.showDialog(104, demoData);
            } else {
                String demoPassword = LoginCredentials.Demo.getPassword();
                String demoUserName = LoginCredentials.Demo.getUsername();
                final LoginCredentials demoCredentials = new LoginCredentials(demoUserName, demoPassword, null, false);
                demoCredentials.setServerConfig(credentials);
                demoCredentials.setPaidLogin(isReadOnly);
                AppHolder.instance().getConnectionManager().connect(demoCredentials, ConnectionType.DEMO);
            }
        } else {
            Bundle demoData = createEmailBundle();
            loginView.showDialog(104, demoData);
        }
    }

    /**
     * Exact, case-sensitive match against the saved config's username; with no saved config it is
     * false.
     */
    private boolean isKnownUser(String username) {
        final ServerConfig savedConfig = ColumnDataStore.instance().getSavedConfig();
        return savedConfig != null && savedConfig.getUsername().equals(username);
    }

    /**
     * Both fields are trimmed, and the password is null outside password mode.
     */
    private ServerConfig buildCredentials() {
        return new ServerConfig(usernameField.getText().toString().trim(), LoginModeHelper.isPasswordMode() ? passwordField.getText().toString().trim() : null, false);
    }

    public void updateNewAccountUi() {
        updateNewAccountVisibility(usernameField.getText().toString());
    }

    /**
     * The confirm field appears only when the account manager reports status NEW for this
     * username; submitLogin later reads that visibility through isConfirmVisible.
     */
    private void updateNewAccountVisibility(String newUsername) {
        final LaunchTracker.LaunchStatus launchStatus = AppHolder.instance().getConnectionManager().getAccountManager().getStatus(newUsername);
        final boolean newAccount = launchStatus != null && launchStatus == LaunchTracker.LaunchStatus.NEW;
        confirmPasswordField.setVisibility(newAccount ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the EMAIL_ONLY login type by its enum name under the key DemoMailDialog reads in
     * initFromArguments.
     */
    private static Bundle createEmailBundle() {
        DemoMailDialog.LoginType demoMailType = DemoMailDialog.LoginType.EMAIL_ONLY;
        Bundle demoData = new Bundle();
        demoData.putString("atws.demo.user.email.login.type", demoMailType.name());
        return demoData;
    }

    /**
     * Same test as the remember-me panel's e-mail password mode, applied to the current field
     * text.
     */
    private boolean isAutoLoginReady() {
        return hasValidEmail() && LoginModeHelper.isPasswordMode();
    }

    /**
     * Always false outside email mode, whatever was typed.
     */
    private boolean hasValidEmail() {
        if (!LoginModeHelper.isEmailMode()) {
            return false;
        }
        return isValidEmail(usernameField.getText().toString());
    }

    public ServerConfig getCurrentCredentials() {
        return hasValidEmail() ? buildCredentials() : null;
    }

    /**
     * A loose check: the text must be non-empty, contain '@' and be longer than one character
     * after trimming. For example, "a@" passes with length 2, while " @ " trims to "@" and fails.
     */
    public static boolean isValidEmail(String emailAddress) {
        return AppLog.isNotEmpty(emailAddress) && emailAddress.contains("@") && emailAddress.trim().length() > 1;
    }

    /**
     * Submits as a non-full login and returns quietly on cancel. An empty username is replaced
     * with the auth handler's user token value; with no token the listener fails. The stored token
     * for the resulting username, or null if there is none, is attached before delivery to the
     * wrapped listener.
     */
    public void validateUserCredentials(final TokenCallback tokenListener) {
        submitLogin(new TokenCallback(tokenListener) {
            @Override
            public void deliver(LoginCredentials credentials) {
                if (LoginCredentials.isCancelled(credentials)) {
                    return;
                }
                if (AppLog.isEmpty(credentials.getUsername())) {
                    UserToken userToken = credentials.getAuthHandler() == null ? null : credentials.getAuthHandler().getUserToken();
                    if (userToken != null) {
                        credentials = new LoginCredentials(credentials.getAuthHandler().getUserToken().getValue(), credentials.getPassword(), credentials.getAuthHandler(), credentials.isPaidLogin());
                    } else {
                        tokenListener.fail();
                        return;
                    }
                }
                final Map<String, UserToken> lastUserTokens = readUserTokens();
                if (!AppLog.isEmpty(lastUserTokens) && AuthDebug.isEnabled()) {
                    AppLog.trace(String.format("LoginActLogic.validateUserCredentials: has read last 2-nd Auth tokens '%s'", lastUserTokens));
                }
                credentials.setUserToken(lastUserTokens.get(credentials.getUsername()));
                tokenListener.deliver(credentials);
            }
        }, false, false);
    }

    private void submitLogin(TokenCallback tokenCallback, boolean isFullLogin, boolean autoLogin) {
        // When the callback already holds tokens, the username is null and the password is empty,
        // so the empty-field check below does not apply.
        boolean hasTokens = tokenCallback.getTokens() != null && tokenCallback.getTokens().size() > 0;
        String userName = hasTokens ? null : usernameField.getText().toString().trim();
        String newPassword;
        if (hasTokens) {
            newPassword = "";
        } else {
            newPassword = this.passwordField.getText().toString().trim();
        }
        final boolean hasConfirmPassword = isConfirmVisible();
        String confirmedPassword = hasConfirmPassword ? confirmPasswordField.getText().toString().trim() : "";

        boolean userNameIsEmpty = AppLog.isEmpty(userName);
        boolean paswordIsEmpty = AppLog.isEmpty(newPassword);

        // A full login checks, in order, the e-mail format, the password (only in password mode,
        // with no toast during auto-login) and a match with the confirm field when it is visible;
        // each failed check shows a toast and calls fail().
        if (isFullLogin) {
            if (!LoginCredentials.isValidEmail(userName)) {
                int message = AppResources.StringKey.PLEASE_ENTER_VALID_MAIL;
                Toast.makeText(loginView.getActivity(), message, Toast.LENGTH_SHORT).show();
                tokenCallback.fail();
            }
            if (paswordIsEmpty && LoginModeHelper.isPasswordMode()) {
                passwordField.requestFocus();
                if (!autoLogin) {
                    int message = AppResources.StringKey.ENTER_PASSWORD;
                    Toast.makeText(loginView.getActivity(), message, Toast.LENGTH_SHORT).show();
                }
                tokenCallback.fail();
            }
            if (hasConfirmPassword && !AppLog.equalsNullSafe(confirmedPassword, newPassword)) {
                int message = AppResources.StringKey.PASSWORD_DOES_NOT_MATCH_CONFIRM_PASSWORD;
                Toast.makeText(loginView.getActivity(), message, Toast.LENGTH_SHORT).show();
                tokenCallback.fail();
            }
        } else if (!hasTokens && (userNameIsEmpty || paswordIsEmpty)) {
            AppLog.warn("Credentials are empty!");

            if (userNameIsEmpty) {
                usernameField.requestFocus();
                int message = AppResources.StringKey.ENTER_USERNAME;
                Toast.makeText(loginView.getActivity(), message, Toast.LENGTH_SHORT).show();
            } else if (paswordIsEmpty) {
                passwordField.requestFocus();
                int message = AppResources.StringKey.ENTER_PASSWORD;
                Toast.makeText(loginView.getActivity(), message, Toast.LENGTH_SHORT).show();
            }
            tokenCallback.fail();
            return;
        }

        // The keyboard is hidden before the request, and the callback carries the trimmed fields
        // and the current paper mode.
        ViewUtils.hideKeyboard(loginView.getActivity(), passwordField.getWindowToken());
        tokenCallback.setUsername(userName);
        tokenCallback.setPassword(newPassword);
        tokenCallback.setPaperMode(isPaperMode());
        AppSettings.instance().requestLogin(tokenCallback);
    }

    /**
     * Each entry is the Base64 form of CryptoUtils.crypt over the username bytes, then
     * FIELD_SEPARATOR, then the token value (left out when null), then ENTRY_SEPARATOR. A null or
     * empty map stores an empty string, which readUserTokens reads back as no tokens.
     */
    public static void saveUserTokens(final Map<String, UserToken> userTokens) {
        final StringBuilder sb = new StringBuilder();
        if (!StringChecks.isEmpty(userTokens)) {
            for (String userName : userTokens.keySet()) {
                try {
                    final byte[] key = CryptoUtils.crypt(userName.getBytes());
                    final byte[] base64Key = Base64Utils.encode(key);
                    sb.append(new String(base64Key, "UTF-8"));
                    sb.append(MessageConstants.FIELD_SEPARATOR);
                } catch (Exception e) {
                    AppLog.logException(e);
                }

                final UserToken ut = userTokens.get(userName);
                if (ut != null) {
                    sb.append(ut.getValue());
                }
                sb.append(MessageConstants.ENTRY_SEPARATOR);
            }
        }
        String tokensStr = sb.toString();
        PersistentSettings.instance.setUserTokens(tokensStr);
    }

    /**
     * Does nothing for an empty name or a name with no stored token; otherwise it rewrites the
     * whole store without that entry.
     */
    public static void removeUserToken(final String userName) {
        if (StringChecks.isEmpty(userName)) {
            return;
        }
        final Map<String, UserToken> lastUserTokens = readUserTokens();
        if (StringChecks.isEmpty(lastUserTokens) || !lastUserTokens.containsKey(userName)) {
            return;
        }
        lastUserTokens.remove(userName);
        saveUserTokens(lastUserTokens);
    }

    /**
     * Returns a new mutable map, which is empty when nothing is stored. Records missing either
     * field, tokens that fail to parse or equal UserToken.EMPTY, and keys that fail to decode are
     * logged and skipped. Each kept key is recovered by decoding Base64 and applying
     * CryptoUtils.crypt, and a later record with the same name overwrites an earlier one.
     */
    public static Map<String, UserToken> readUserTokens() {
        final Map<String, UserToken> userTokens = new HashMap<>();
        final String tokensStr = PersistentSettings.instance.getUserTokens();
        if (StringChecks.isEmpty(tokensStr)) {
            return userTokens;
        }
        String[] entries = tokensStr.split(MessageConstants.ENTRY_SEPARATOR);

        for (String record : entries) {
            String[] fields = record.split(MessageConstants.FIELD_SEPARATOR);
            String user = fields.length > 0 ? fields[0] : null;
            String token = fields.length > 1 ? fields[1] : null;
            if (!StringChecks.isNotEmpty(user) || !StringChecks.isNotEmpty(token)) {
                AppLog.warn(String.format("LoginActLogic.readUserTokensFromConfig : failed to read from '%s'", record));
                continue;
            }
            UserToken ut;
            try {
                ut = UserToken.parse(token, CipherKeys.getDefaultKey());
            } catch (Exception e) {
                AppLog.logException("LoginActLogic.readUserTokensFromConfig", e);
                continue;
            }
            if (!AppLog.objectsEqual(UserToken.EMPTY, ut)) {
                try {
                    byte[] u = Base64Utils.decode(user).getBytes("UTF-8");
                    user = new String(CryptoUtils.crypt(u));
                } catch (Exception e) {
                    AppLog.logException("LoginActLogic.readUserTokensFromConfig", e);
                    user = null;
                }
                if (AppLog.isNotEmpty(user)) {
                    userTokens.put(user, ut);
                }
            } else {
                AppLog.warn(String.format("LoginActLogic.readUserTokensFromConfig: ignoring empty token '%s(%s)'", ut, record));
            }
        }
        return userTokens;
    }

    /**
     * The confirm field's visibility, set by updateNewAccountVisibility, decides whether a
     * new-account password check applies.
     */
    private boolean isConfirmVisible() {
        return confirmPasswordField.getVisibility() == View.VISIBLE;
    }

    /**
     * Acts only in email mode. A valid address outside password mode disables and clears the
     * password field and shows the no-password hint; in password mode with remember-password on, a
     * saved password is filled in. The remember-me panel is refreshed only when its visibility
     * disagrees with canAutoLogin: typing "a@b" in password mode while the panel is hidden
     * refreshes the panel and the confirm field.
     */
    private void onUsernameChanged(Editable s) {
        if (LoginModeHelper.isEmailMode()) {
            String username = AppLog.nullToEmpty(s.toString()).trim();
            boolean usernameValid = isValidEmail(username);
            boolean enablePassword = !usernameValid || LoginModeHelper.isPasswordMode();
            String savedPassword = usernameValid && LoginModeHelper.isPasswordMode() && PersistentSettings.instance.isRememberPassword() ? ColumnDataStore.instance().getSavedPassword(username) : null;
            String watermark = enablePassword ? ResourceStrings.getString(StringKey.WATERMARK_PASSWORD) : ResourceStrings.getString(StringKey.NO_PASSWORD_NEEDED);
            passwordField.setHint(watermark);
            passwordField.setEnabled(enablePassword);
            if (AppLog.isNotEmpty(savedPassword)) {
                passwordField.setText(savedPassword);
            }
            if (!enablePassword) {
                passwordField.setText("");
            }
            boolean canAutoLogin = isValidEmail(username) && LoginModeHelper.isPasswordMode();
            boolean autoLoginCondition = rememberMeCheckBox.getVisibility() == View.VISIBLE && readOnlyPanel.getVisibility() == View.VISIBLE;
            if (canAutoLogin != autoLoginCondition) {
                updateRememberMeUi(username);
            }
            if (canAutoLogin || canAutoLogin != autoLoginCondition) {
                updateNewAccountVisibility(username);
            }
        }
    }

    /**
     * Shown only outside full-access login, when a demo session is active or the stored login mode
     * is zero; release builds also need isDemoAllowed. Otherwise the button keeps its layout
     * visibility.
     */
    private void updateTryDemoButton(boolean isROA) {
        tryDemoButton = (Button) loginView.findViewById(IdRes.tryDemoButton);
        boolean demoOn = PersistentSettings.instance.isDemoSessionActive();
        if (!isROA && (demoOn || StateChecks.isZero(PersistentSettings.instance.getLoginMode()))) {
            if (!Control.isReleaseBuild() || LoginModeHelper.isDemoAllowed()) { // release builds show the demo only where it is allowed
                String buttonText = ResourceStrings.getString(demoOn ? StringKey.RETURN_TO_THE_DEMO : StringKey.TRY_THE_DEMO);
                tryDemoButton.setText(buttonText);
                View.OnClickListener onDemoClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performLogin(false);
                    }
                };
                tryDemoButton.setOnClickListener(onDemoClick);
                tryDemoButton.setVisibility(View.VISIBLE);
                loginView.findViewById(IdRes.tryDemoTitle).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs the network info's string form, or a not-available line when none is returned.
     */
    public static void logNetworkInfo(Context context) {
        NetworkInfo info = StringChecks.getNetworkInfo(context);
        AppLog.log(String.format("NetworkInfo %s", info != null ? "=" + info.toString() : " is NOT available"), true);
    }

    /**
     * Lowercases inserted text only when it has an uppercase character, copying any spans to the
     * new text; returning null tells the InputFilter contract to accept the input unchanged. For
     * example, typing "AbC" inserts "abc".
     */
    public static class UpperCaseStripFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean mustCopy = false;
            for (int i = start; i < end; ++i) {
                if (Character.isUpperCase(source.charAt(i))) {
                    mustCopy = true;
                    break;
                }
            }

            if (mustCopy) {
                char[] v = new char[end - start];
                TextUtils.getChars(source, start, end, v, 0);
                String s = new String(v).toLowerCase();
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(s);
                    TextUtils.copySpansFrom((Spanned) source,
                            start, end, null, sp, 0);
                    return sp;
                } else {
                    return s;
                }
            } else {
                // keep original
                return null;
            }
        }
    }

    public static class UsernameInputFilter extends LoginFilter.UsernameFilterGeneric {
        @Override
        public boolean isAllowed(char c) {
            // True in either email or non-email mode; then only isAllowedChar restricts the
            // character, and in every other mode only isAllowedUsername applied to it as a
            // one-character string.
            boolean isEmailMode = LoginModeHelper.isEmailMode() || LoginModeHelper.isNonEmailMode();
            boolean isAllowedIbkr = isEmailMode || LoginCredentials.isAllowedUsername(String.valueOf(c));
            boolean isAllowedEmail = !isEmailMode || LoginCredentials.isAllowedChar(c);
            return isAllowedEmail && isAllowedIbkr;
        }
    }
}
