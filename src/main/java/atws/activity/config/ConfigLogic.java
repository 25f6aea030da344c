/*
 * Wires the settings screen's preferences to persisted settings and server requests. Each setup
 * method looks up a preference by key through the PreferenceHost and removes it when the account,
 * session or build does not permit it. Otherwise it fills the preference's state from
 * PersistentSettings and attaches a change or click listener. Several listeners send a
 * RequestParams batch through RequestDispatcher with a ConfigTask whose onSuccess copies the
 * persisted value back into the widget. Other dialogs are opened by id on the host's activity or
 * built here as help and confirmation dialogs. The autologout and language restart dialogs are
 * kept in fields so callers can reach or dismiss them.
 */
package atws.activity.config;

import params.RequestDispatcher;
import params.RequestParams;

import app.orders.SettingsSync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import utils.AppLog;

import atws.app.R;
import atws.shared.activity.config.ConfigKeys;
import atws.shared.activity.config.ConfigTask;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.AppSettings;
import atws.shared.app.ConnectionWrapper;
import atws.shared.app.UserSettings;
import atws.shared.auth.token.TokenAuth;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.connection.ConnectionManager;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.persistent.PersistentCache;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.TickColorSchema;
import atws.shared.ui.component.PrivacyModeHost;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.ViewUtils;

import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionType;
import com.connection.connect.LogoutRequest;

import java.security.cert.X509Certificate;

import callback.ResponseCallback;

import app.net.AutologoutEvent;

import app.control.AllowedFeatures;
import app.control.Control;
import app.control.TimezoneCache;

import text.TemplateFormatter;

public class ConfigLogic {
    public static String autologoutKey = "AUTOLOGOUT_DELAY";
    /**
     * Source of preferences, the activity and dialogs; FxPrecisionListener and FxPrecisionTask
     * also reach it through this package-visible field.
     */
    final PreferenceHost host;
    /**
     * Created by setupAutologoutDialog and exposed through getDialog; null until that method has
     * run.
     */
    private SuppressibleDialog dialog;
    /**
     * Value the autologout confirmation writes into AUTO_EXIT and sends to the server; it is read
     * when the user confirms, not when the dialog is built.
     */
    private int autologoutValue;
    /**
     * Language restart prompt currently shown, kept so dismissLanguageDialog can close it; it is
     * set back to null once the restart is confirmed or the prompt is dismissed.
     */
    private LanguageManager.RestartNeededDialog restartDialog;

    public ConfigLogic(PreferenceHost host_) {
        host = host_;
    }

    public SuppressibleDialog getDialog() {
        return dialog;
    }

    public int getAutologoutValue() {
        return autologoutValue;
    }

    private ListPreference getAutoExitPreference() {
        return (ListPreference) host.findPreference("AUTO_EXIT");
    }

    /**
     * Removes AUTO_EXIT unconditionally, whatever the saved state holds.
     */
    public void removeAutoExitPreference(Bundle savedInstanceState) {
        host.removePreference("AUTO_EXIT");
    }

    /**
     * The same runnable serves as both the completion action and the OK handler, so either path
     * stores autologoutValue as the AUTO_EXIT string and notifies the server; Cancel has no
     * action.
     */
    public void setupAutologoutDialog() {
        dialog = new SuppressibleDialog(host.getActivity(), 32);
        Runnable onConfirm = new Runnable() {
            @Override
            public void run() {
                getAutoExitPreference().setValue(Integer.toString(autologoutValue));
                sendAutologoutEvent(autologoutValue);
            }
        };
        dialog.setCompletionAction(onConfirm);
        dialog.setMessage(R.string.LONG_AUTOLOGOUT_CONFIRMATION);
        dialog.setPositiveButton(ResourceStrings.getString(R.string.OK), onConfirm);
        dialog.setNegativeButton(ResourceStrings.getString(R.string.CANCEL), null);
    }

    /**
     * The delay is sent only when a read-only state exists and permits dropping the socket on
     * inactivity; otherwise nothing is sent. The null callback means no response is handled here.
     */
    private static void sendAutologoutEvent(int autologoutValue) {
        if (getControl().getReadOnlyState() != null && getControl().getReadOnlyState().isAllowSocketDropOnInactivity()) {
            final AutologoutEvent ae = AutologoutEvent.create(autologoutValue);
            getControl().sendMessage((LogoutRequest) ae, (ResponseCallback) null);
        }
    }

    /**
     * When logged in, the USE_SSL_STR title shows On only if SSL is allowed for the primary
     * connection's host and the current connection reports a peer certificate. Only then is the
     * preference enabled and clickable. When logged out, the preference is removed.
     */
    public void updateSslPreference() {
        ConnectionManager conMgr = AppHolder.instance().getConnectionManager();
        if (conMgr.isLoggedIn()) {
            final ConnectionParams pr = conMgr.getParams(ConnectionType.PRIMARY);
            boolean sslAllowed = PersistentSettings.instance.isSslAllowed(pr.getHost());
            final Preference pref = host.findPreference("USE_SSL_STR");
            if (pref != null) {
                // A missing current connection yields no certificate, so SSL is shown as Off.
                ConnectionWrapper wrapper = (ConnectionWrapper) Control.getInstance().getConnection().current();
                X509Certificate cert = wrapper == null ? null : wrapper.getPeerCertificate();
                boolean sslActive = sslAllowed && cert != null;
                pref.setTitle(ResourceStrings.getString(R.string.SSL) + ": " + ResourceStrings.getString(sslActive ? R.string.On : R.string.Off));
                if (sslActive) {
                    pref.setSummary(ResourceStrings.getString(R.string.PRESS_TO_SHOW_CONNECTION_STATUS));
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // host.getActivity() can return null; the click is then logged and
                            // reported as unhandled by returning false.
                            Activity activity = host.getActivity();
                            if (activity == null) {
                                AppLog.error("Config Logic: can't show SSL_CERTIFICATE Dialog due no live Activity.");
                                return false;
                            }
                            activity.showDialog(70);
                            return true;
                        }
                    });
                }
                pref.setSelectable(sslActive);
                pref.setEnabled(sslActive);
            }
        } else {
            host.removePreference("USE_SSL_STR");
        }
    }

    /**
     * SHOW_FX_PRECISION is shown only when FX precision is allowed and this is not a CN build. Its
     * change listener also drives the ALLOW_FX_PRECISE_ORDERS checkbox, which the listener looks
     * up once, when it is constructed.
     */
    public void setupFxPrecisionPreference() {
        final CheckBoxPreference cl = (CheckBoxPreference) host.findPreference("SHOW_FX_PRECISION");
        if (cl == null) {
            return;
        }
        if (!getControl().getReadOnlyState().isAllowFxPrecision() || AllowedFeatures.isCnBuild()) {
            host.removePreference("SHOW_FX_PRECISION");
            return;
        }

        cl.setOnPreferenceChangeListener(new FxPrecisionListener(this, cl));
        cl.setChecked(PersistentSettings.instance.isFxPrecisionEnabled());
    }

    /**
     * ALLOW_FX_PRECISE_ORDERS stays only if both FX precision and precise orders are allowed, no
     * session is active and this is not a CN build. It starts disabled when FX precision is off,
     * matching what FxPrecisionListener does on later toggles.
     */
    public void setupFxPreciseOrders() {
        if (!getControl().getReadOnlyState().isAllowFxPrecision() || !getControl().getReadOnlyState().isAllowFxPreciseOrders() || AppHolder.instance().getConnectionManager().isSessionActive()
                || AllowedFeatures.isCnBuild()) {
            host.removePreference("ALLOW_FX_PRECISE_ORDERS");
            return;
        }

        final CheckBoxPreference cl = (CheckBoxPreference) host.findPreference("ALLOW_FX_PRECISE_ORDERS");
        if (cl == null) {
            return;
        }
        cl.setChecked(PersistentSettings.instance.isFxPreciseOrdersEnabled());
        if (!PersistentSettings.instance.isFxPrecisionEnabled()) {
            cl.setSelectable(false);
            cl.setEnabled(false);
        }
        cl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // Returning true below lets the checkbox take the new value at once. The request
                // carries the pfxo flag, and onSuccess re-syncs the box with the persisted
                // setting, saving again if the two differ.
                RequestParams params = new RequestParams();
                params.put("pfxo", (Boolean) newValue);
                SettingsSync.save();
                RequestDispatcher.send(params, new ConfigTask(params, "setupFxPreciseOrders") {
                    @Override
                    protected void onSuccess() {
                        if (cl.isChecked() != PersistentSettings.instance.isFxPreciseOrdersEnabled()) {
                            cl.setChecked(PersistentSettings.instance.isFxPreciseOrdersEnabled());
                            SettingsSync.save();
                        }
                    }

                    @Override
                    protected Activity getActivity() {
                        return host.getActivity();
                    }
                });
                return true;
            }

        });
    }

    /**
     * A click clears both suppression flags, the halted contracts and the persistent cache, then
     * confirms with a toast. Returning false leaves default click handling in place.
     */
    public void setupSuppressedMessages() {
        final Preference pref = host.findPreference("SUPPRESSED_MESSAGES");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PersistentSettings.instance.setDialogsSuppressed(false);
                    PersistentSettings.instance.setMessagesSuppressed(false);
                    getControl().clearHaltedContracts();
                    PersistentCache.clear();
                    Toast.makeText(host.getActivity(), ResourceStrings.getString(R.string.MSG_RESET), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }
    }

    /**
     * Takes an explicit host rather than the field. The item is removed when it is missing, the
     * user is logged out, or this is a CN build.
     */
    public void setupAccountManagement(final PreferenceHost p) {
        final Preference pref = p.findPreference("LAUNCH_ACCOUNT_MANAGEMENT");
        if (pref == null || !AppHolder.instance().getConnectionManager().isLoggedIn() || AllowedFeatures.isCnBuild()) {
            p.removePreference("LAUNCH_ACCOUNT_MANAGEMENT");
            return;
        }
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Starts at 0, so the first click always passes the throttle.
            private long lastClick;

            @Override
            public boolean onPreferenceClick(Preference preference) {
                long curTime = System.currentTimeMillis();
                // Example: a click at 10000 ms is accepted. One at 12500 is ignored because 10000
                // is not below 9500, and one at exactly 13000 is still ignored. One at 13001
                // passes, since 10000 < 10001.
                if (lastClick < curTime - (3 * 1000)) { // not more than once in 3 second.
                    lastClick = curTime;
                    p.onAcctMgmt();
                }
                return false;
            }
        });
    }

    /**
     * Removed unless token security is available, reconnect is supported and the user is not an
     * applicant; otherwise the summary names the active lock.
     */
    public void setupReconnectSecurity(final PreferenceHost p) {
        final Preference pref = p.findPreference("RECONNECT_SECURITY");

        if (pref == null || !TokenAuth.isSecurityAvailable() || !AppSettings.isReconnectSupported() || getControl().getReadOnlyState().isApplicant()) {
            p.removePreference("RECONNECT_SECURITY");
            return;
        }

        // Lock on with fingerprint gives FINGERPRINT, lock on without fingerprint gives
        // PIN_PATTERN, and lock off gives NONE.
        int sec = TokenAuth.isLockEnabled() ? (TokenAuth.isFingerprintEnabled() ? R.string.FINGERPRINT : R.string.PIN_PATTERN) : R.string.NONE;
        pref.setSummary(sec);

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                host.getActivity().showDialog(129);
                return true;
            }
        });
    }

    /**
     * The listener returns false so the ListPreference does not store the value itself. Instead
     * the language is saved to PersistentSettings, the list is rebuilt from it, and the returned
     * code feeds a restart prompt.
     */
    public void setupLanguagePreference(final ListPreference pref, final Context context) {

        LanguageManager.setupListPreference(pref);

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                String selectedLanguage = (String) newValue;
                AppLog.debug("LANG selected " + selectedLanguage);
                PersistentSettings.instance.setLanguage(selectedLanguage);

                String languageCode = LanguageManager.setupListPreference(pref);

                // Kept in the field so dismissLanguageDialog can close it; confirming the restart
                // closes it and clears the field.
                restartDialog = new LanguageManager.RestartNeededDialog(context, languageCode) {
                    @Override
                    public void onRestartConfirmed() {
                        dismissDialog();
                        restartDialog = null;
                    }
                };
                restartDialog.createDialog();
                return false;
            }
        });
    }

    public void setupThemePreference(final ListPreference pref) {

        // values holds the display labels passed to setEntries, while entries holds the stored
        // theme strings passed to setEntryValues.
        String[] values = {ResourceStrings.getString(R.string.LIGHT_THEME), ResourceStrings.getString(R.string.DARK_THEME)};
        String[] entries = {ViewUtils.THEME_LIGHT, ViewUtils.THEME_DARK};

        pref.setEntries(values);
        pref.setEntryValues(entries);

        // The stored theme string is parsed as the list position, so each stored theme value must
        // be the integer index of its entry; a non-numeric value throws NumberFormatException.
        pref.setValueIndex(Integer.valueOf(PersistentSettings.instance.getThemeSetting()));

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Saves the choice, pushes it to the server via applyTheme, sets the index by hand
                // and recreates the activity to apply the new look. Returning false stops the
                // preference from persisting the value again.
                String selectedTheme = (String) newValue;
                PersistentSettings.instance.setThemeSetting(selectedTheme);

                applyTheme(selectedTheme, host.getActivity());

                pref.setValueIndex(Integer.valueOf(selectedTheme));

                host.getActivity().recreate();
                return false;
            }
        });
    }

    public void setupTicksColorSchema(final ListPreference pref) {
        if (PersistentSettings.instance.isInverseTickColor()) {
            pref.setSummary(TickColorSchema.INVERSE.getLabel());
        } else {
            pref.setSummary(TickColorSchema.REGULAR.getLabel());
        }
        TickColorSchema colorSchema = PersistentSettings.instance.getTickColorSchema();

        // The list is filled from every TickColorSchema constant in declaration order, so
        // positions line up with indexOf.
        TickColorSchema[] colorSchemas = TickColorSchema.values();
        String[] values = new String[colorSchemas.length];
        String[] entries = new String[colorSchemas.length];

        pref.setSummary(colorSchema.getLabel());
        for (int i = 0; i < colorSchemas.length; i++) {
            values[i] = colorSchemas[i].getLabel();
            entries[i] = colorSchemas[i].getValue();
        }

        pref.setEntries(values);
        pref.setEntryValues(entries);

        pref.setValueIndex(indexOf(colorSchema));

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An unknown value (fromValue returns null) is logged and leaves the setting
                // untouched. Returning false means the list changes only through the explicit
                // setValueIndex.
                String selectedValue = (String) newValue;
                TickColorSchema selectedColorSchema = TickColorSchema.fromValue(selectedValue);
                if (selectedColorSchema != null) {
                    PersistentSettings.instance.setTickColorSchema(selectedColorSchema);
                    pref.setValueIndex(indexOf(selectedColorSchema));
                    pref.setSummary(selectedColorSchema.getLabel());
                } else {
                    AppLog.error("Configuration error. Unknown value for ticks color schema: " + selectedValue);
                }
                return false;
            }
        });
    }

    /**
     * Linear search by identity over values(). It returns 0, the first schema, when nothing
     * matches, including for null.
     */
    private int indexOf(TickColorSchema colorSchema) {
        TickColorSchema[] colorSchemas = TickColorSchema.values();
        for (int i = 0; i < colorSchemas.length; i++) {
            TickColorSchema cs = colorSchemas[i];
            if (colorSchema == cs) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Static so callers without a ConfigLogic can push a theme; it sends the ct code derived from
     * the theme string and does nothing on success.
     */
    public static void applyTheme(String theme, final Activity activity) {
        final RequestParams params = new RequestParams();
        params.put("ct", AppSettings.themeCode(theme));

        RequestDispatcher.send(
                params,
                new ConfigTask(params, "setupThemePreference", false) {
                    @Override
                    protected void onSuccess() {
                    }

                    @Override
                    protected Activity getActivity() {
                        return activity;
                    }
                }
        );
    }

    /**
     * Entry values are "false" (exit) and "true" (show sidebar), so index 1 means show sidebar,
     * matching isShowMenuOnBack.
     */
    public void setupBackButtonPreference(final ListPreference pref, Context context) {

        String[] values = {ResourceStrings.getString(R.string.EXIT_APPLICATION), ResourceStrings.getString(R.string.SHOW_SIDEBAR)};
        String[] entries = {Boolean.toString(false), Boolean.toString(true)};
        pref.setEntries(values);
        pref.setEntryValues(entries);

        pref.setSummary(ResourceStrings.getString(R.string.BACK_BUTTON_CONFIG_SUMMARY));
        pref.setValueIndex(PersistentSettings.instance.isShowMenuOnBack() ? 1 : 0);

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Non-string values are logged and rejected without changing anything.
                if (!(newValue instanceof String)) {
                    AppLog.error("Show menu on back press unexpected value!:" + newValue);
                    return false;
                }

                // Any string other than "true" counts as exit. The value is stored and the index
                // set by hand, hence the false return.
                boolean isSelectedValueShowMenu = AppLog.isEqual((String) newValue, Boolean.toString(true));
                PersistentSettings.instance.setShowMenuOnBack(isSelectedValueShowMenu);
                pref.setValueIndex(isSelectedValueShowMenu ? 1 : 0);
                AppLog.debug("show menu on back press " + PersistentSettings.instance.isShowMenuOnBack());
                return false;
            }
        });
    }

    /**
     * Does nothing when no prompt is open; otherwise it closes the prompt and drops the reference.
     */
    public void dismissLanguageDialog() {
        if (restartDialog != null) {
            restartDialog.dismissDialog();
            restartDialog = null;
        }
    }

    /**
     * Each help factory wraps one string resource in a message dialog for the host's activity;
     * some share the same resource.
     */
    public android.app.Dialog createOpenPositionHelp() {
        return createHelpDialog(R.string.PNL_INCLUDE_OPEN_POSITION_HELP);
    }

    public android.app.Dialog createFxPrecisionHelp() {
        return createHelpDialog(R.string.SHOW_FX_PRECISION_DESCRIPTION);
    }

    public android.app.Dialog createSyncColumnsHelp() {
        return createHelpDialog(R.string.SYNC_COLUMNS_LAYOUT_DESCRIPTION);
    }

    public android.app.Dialog createOpenPositionHelpCopy() {
        return createHelpDialog(R.string.PNL_INCLUDE_OPEN_POSITION_HELP);
    }


    public android.app.Dialog createFxPreciseOrdersHelp() {
        return createHelpDialog(R.string.ALLOW_FX_PRECISE_ORDERS_DESCRIPTION);
    }

    public android.app.Dialog createExtendedLogHelp() {
        return createHelpDialog(R.string.EXTENDED_LOG_DESCRIPTION);
    }

    public android.app.Dialog createDebugModeHelp() {
        return createHelpDialog(R.string.DEBUG_MODE_DESCRIPTION);
    }

    public android.app.Dialog createRollingTimeZoneHelp() {
        return createHelpDialog(R.string.ROLLING_TIME_ZONE_TIP);
    }

    public android.app.Dialog createSimplifiedUiHelp() {
        return createHelpDialog(R.string.SIMPLIFIED_USER_INTERFACE_HELP);
    }

    public android.app.Dialog createTradeButtonHelp() {
        return createHelpDialog(R.string.TRADE_BUTTON_SELL_BUY_HELP);
    }

    /**
     * Delegates to TokenAuth to build the reconnect security dialog for the host's activity.
     */
    public android.app.Dialog createSecurityDialog() {
        return TokenAuth.createDialog(host.getActivity());
    }

    public Dialog createAutoReconnectHelp() {
        return createHelpDialog(R.string.AUTO_RECONNECT_HELP);
    }

    public Dialog createTickColorSchemaHelp() {
        return createHelpDialog(R.string.TICK_COLOR_SCHEMA_INFO);
    }

    public Dialog createPrivacyModeHelp() {
        return createHelpDialog(R.string.PRIVACY_MODE_SETTING_TOOLTIP_);

    }

    /**
     * Creates a help dialog.
     *
     * @param stringResource allows to describe specific message.
     * @return help dialog.
     */
    private android.app.Dialog createHelpDialog(int stringResource) {
        return ViewUtils.createMessageDialog(host.getActivity(), stringResource, (Runnable) null);
    }

    /**
     * User settings of the current connection manager, read by getConfigPreference.
     */
    private static UserSettings getSettings() {
        return AppHolder.instance().getConnectionManager().getSettings();
    }

    /**
     * Release builds retitle VERSION with the formatted company template. The summary always joins
     * the version label, the persisted build version and the view suffix.
     */
    public void setupVersion() {
        final Preference pref = host.findPreference("VERSION");
        if (pref != null) {
            if (Control.isReleaseBuild()) {
                pref.setTitle(TemplateFormatter.format("${companyName}"));
            }
            String caption = ResourceStrings.getString(R.string.USING_VERSION) + " " + PersistentSettings.instance.getBuildVersion() + ViewUtils.getVersionSuffix();
            pref.setSummary(caption);
        }
    }

    private static Control getControl() {
        return Control.getInstance();
    }

    /**
     * May return null when the host has no such key. The checkbox mirrors the user settings'
     * enabled flag and cannot be selected under read-only access.
     */
    public CheckBoxPreference getConfigPreference() {
        CheckBoxPreference configPref = (CheckBoxPreference) host.findPreference(ConfigKeys.SETTINGS_ENABLED_KEY);
        if (configPref != null) {
            configPref.setChecked(getSettings().isEnabled());
            configPref.setSelectable(!getControl().getReadOnlyState().isReadOnlyAccess());
        }
        return configPref;
    }

    /**
     * Starts fetching timezones, with no callback, before any click. The summary refresh runs even
     * when the preference is absent, because updateTimezoneSummary checks for null itself.
     */
    public void setupTimezonePreference() {
        Preference pref = host.findPreference("TIMEZONE_SELECT");
        if (pref != null) {
            TimezoneCache.getInstance().fetchTimezones(null);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    host.getActivity().showDialog(109);
                    return false;
                }
            });
        }

        updateTimezoneSummary();
    }

    private void updateTimezoneSummary() {
        Preference tzPref = host.findPreference("TIMEZONE_SELECT");
        if (tzPref != null) {
            // The summary is two lines: the current timezone display, then the restart notice.
            tzPref.setSummary(ViewUtils.getTimezoneDisplay((Context) host.getActivity(), false) + "\n" + ResourceStrings.getString(R.string.CHANGE_REQ_RESTART));
        }
    }

    /**
     * Seeds the checkbox from persisted settings. A change sends the c flag and returns true, so
     * the box flips immediately; success has nothing to reconcile.
     */
    public void setupComboPositions() {
        final CheckBoxPreference cl = (CheckBoxPreference) host.findPreference("COMBO_POSITIONS_ENABLED");
        if (cl == null) {
            return;
        }
        cl.setChecked(PersistentSettings.instance.isComboPositionsEnabled());
        cl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final RequestParams params = new RequestParams();
                params.put("c", (Boolean) newValue);
                RequestDispatcher.send(params, new ConfigTask(params, "setupComboPosEnable") {
                    @Override
                    protected void onSuccess() {
                    }

                    @Override
                    protected Activity getActivity() {
                        return host.getActivity();
                    }
                });
                return true;
            }
        });
    }

    public void setupShowPositionValueInBaseCurrency() {
        final CheckBoxPreference pref = (CheckBoxPreference) host.findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        if (pref == null) {
            return;
        }
        // Shown only when the read-only state enables base-currency values; otherwise the
        // preference is removed.
        if (getControl().getReadOnlyState().isShowPositionBaseCurrencyEnabled()) {
            pref.setSummary(Html.fromHtml(ResourceStrings.getString(R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_SUMMARY)));
            pref.setChecked(PersistentSettings.instance.isShowPositionValueInBaseCurrency());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean b = (Boolean) newValue;
                    final RequestParams params = new RequestParams();
                    // Checked sends "b" and unchecked sends "c". The box is disabled and the
                    // change rejected with false. On success, onSuccess copies the persisted value
                    // in, re-enables the box and restarts market data.
                    params.put("ipv", b ? "b" : "c");
                    pref.setEnabled(false);
                    RequestDispatcher.send(params, new ConfigTask(params, "setupShowPositionValuesInBaseCurrency") {
                        @Override
                        protected void onSuccess() {
                            if (pref.isChecked() != PersistentSettings.instance.isShowPositionValueInBaseCurrency()) {
                                pref.setChecked(PersistentSettings.instance.isShowPositionValueInBaseCurrency());
                            }
                            pref.setEnabled(true);
                            // Unpauses and re-requests all market data so position values are
                            // fetched again under the new setting.
                            Control.getInstance().setMarketDataPaused(false);
                            Control.getInstance().requestAllMarketData();
                        }

                        @Override
                        protected Activity getActivity() {
                            return host.getActivity();
                        }
                    });
                    return false;
                }

            });
        } else {
            host.removePreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        }
    }

    public void setupPrivacyMode() {

        final CheckBoxPreference pref = (CheckBoxPreference) host.findPreference("PRIVACY_MODE");
        if (pref == null) return;
        // The feature flag is queried with true; when it is off, the preference is removed.
        if (AllowedFeatures.privacyModeSetting.isEnabled(true)) {
            pref.setChecked(PersistentSettings.instance.isPrivacyMode());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Flips the persisted flag instead of reading newValue. It then pushes the new
                    // state to the activity if it is a PrivacyModeHost and broadcasts it via
                    // PrivacyModeTextView.sendBroadcast.
                    PersistentSettings.instance.setPrivacyMode(!PersistentSettings.instance.isPrivacyMode());
                    Activity activity = host.getActivity();
                    if (activity instanceof PrivacyModeHost) {
                        ((PrivacyModeHost) activity).privacyMode(PersistentSettings.instance.isPrivacyMode());
                    }
                    PrivacyModeTextView.sendBroadcast(host.getActivity());
                    return true;
                }
            });
        } else {
            host.removePreference("PRIVACY_MODE");
        }
    }
}
