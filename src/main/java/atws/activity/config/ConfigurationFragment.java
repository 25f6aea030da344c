/*
 * Builds the settings screen from the configuration XML, then removes or wires each entry based on
 * app flags, the session's read-only permissions and whether a token is present. Most per-entry
 * logic lives in a ConfigLogic created at the start of onCreatePreferences, and the later setup
 * steps and the dialog factory depend on it; part of it is re-applied on every resume. Dialogs are
 * requested by numeric id and built in onCreateDialog, some by ConfigLogic and some here. Express
 * login taps never flip the checkbox directly but open dialogs whose outcome refreshes it through
 * ConfigLogic. The cloud-save and consolidated-exchange checkboxes keep their state in per-user
 * storage.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import callback.ActivityCallback;

import utils.AppLog;

import atws.activity.base.BaseRootFragment;
import atws.activity.base.PortfolioDataHost;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.storage.WatchlistSyncActivity;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.AppInstance;
import atws.app.R;
import atws.shared.activity.config.ConfigKeys;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.activity.preferences.EditTextPreferences;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.app.ConnectionWrapper;
import atws.shared.app.SslCertificateDialog;
import atws.shared.app.UserSettings;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.util.PrivacyModeUtil;
import atws.shared.util.ViewUtils;

import java.security.cert.X509Certificate;

import app.control.Control;

public class ConfigurationFragment extends BasePreferenceFragment implements PortfolioDataHost, PreferenceHost {

	/**
	 * Created in onCreatePreferences and null until then, which is why lifecycle callbacks that
	 * can run earlier check it before use.
	 */
	private ConfigLogic m_logic;

	/**
	 * Returned by onCreateDialog for ids 41, 42 and 43; built only when express login is shown, so
	 * they stay null otherwise. The change listener below builds fresh copies instead of reusing
	 * these.
	 */
	private SuppressibleDialog m_expressLoginEnabledActivation;
	private SuppressibleDialog m_expressLoginDisabledActivation;
	private SuppressibleDialog m_expressLoginDisable;

	/**
	 * Per-user store that the cloud-save and consolidated-exchange checkboxes read and write
	 * directly, apart from the shared settings store the screen is bound to.
	 */
	private PersistentSettings2 m_userPersistentStorage = UserPersistentStorage.instance();

	/**
	 * Callback given to the express-login retry dialog. It refreshes the preference only while the
	 * fragment is resumed, since a paused or detached fragment may have no activity to post to;
	 * runOnUiThread moves the refresh onto the main thread whatever thread calls it.
	 */
	private final Runnable m_onReadOnlyKeyArrived = new Runnable() {
		@Override
		public void run() {
			if (isResumed()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_logic.getConfigPreference();
					}
				});
			} else {
				AppLog.warning("Read only key arrival ignored since fragment already detached from activity");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseRootFragment.saveLastActiveFragment(getClass());
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Must come first: the autologout dialog, the later setup steps and onCreateDialog all
		// call into m_logic.
		m_logic = new ConfigLogic(this);

		m_logic.setupAutologoutDialog();

		// The preferences read and write the app's settings store itself, so they show the stored values.
		getPreferenceManager().setSharedPreferencesName("tws_settings");

		// Inflated after the store name is set, so every preference in the XML binds to that
		// store.
		addPreferencesFromResource(R.xml.configuration);

		m_logic.removeAutoExitPreference(savedInstanceState);

		// When the app hides email the entry is removed; otherwise its summary shows the stored
		// address, or keeps the XML default when that is empty.
		if (AppInstance.instance().hidesEmail()) {
			removePreference("EMAIL");
		} else {
			final Preference emailPreference = (Preference) findPreference("EMAIL");
			String email = PersistentSettings.instance.email();
			if (AppLog.isNotEmpty(email)) {
				emailPreference.setSummary(email);
			}

			emailPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A value equal to the shown summary is rejected, so re-entering the same
					// address stores nothing; any other value becomes the summary and is saved.
					if (!AppLog.areEqual(newValue, emailPreference.getSummary())) {
						emailPreference.setSummary(newValue.toString());
						return true;
					}
					return false;
				}
			});
		}

		// Removed only when saving usernames is not allowed and email is shown; with email hidden
		// the entry stays even if saving is not allowed.
		if (!AppInstance.instance().allowsSaveUsername() && !AppInstance.instance().hidesEmail()) {
			removePreference("SAVE_USERNAME");
		}

		if (!AppInstance.instance().supportsPnlIncludeOpenPosition()) {
			removePreference("PNL_INCLUDE_OPEN_POSITION");
		}

		m_logic.setupSuppressedMessages();
		m_logic.setupTimezonePreference();

		setupExpressLoginPreference();

		setupCloudPreference();

		EditTextPreferences.setupLastFarm((EditTextPreference) findPreference("LAST_FARM"));
		EditTextPreferences.setupServerBuildAndRev((EditTextPreference) findPreference("SERVER_BUILD_AND_REV"));

		m_logic.updateSslPreference();

		setupLanguagePreference();

		setupThemePreference();

		setupInvertedTickColorsPreference();

		setupBackBehaviorPreference();

		m_logic.setupFxPrecisionPreference();

		m_logic.setupFxPreciseOrders();

		m_logic.setupAccountManagement(this);

		m_logic.setupReconnectSecurity(this);

		m_logic.setupVersion();

		m_logic.setupComboPositions();

		setupShowConsolidatedExchange();

		setupShowTradeLaunchpad();

		m_logic.setupShowPositionValueInBaseCurrency();

		m_logic.setupPrivacyMode();

		setupPostOrderStatusScreen();
	}

	/**
	 * Re-applies the reconnect security setup and the express-login state; skipped until
	 * onCreatePreferences has created m_logic.
	 */
	public void syncRequiredPreference() {
		if (m_logic != null) {
			m_logic.setupReconnectSecurity(this);
			m_logic.getConfigPreference();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		syncRequiredPreference();
	}

	@Override
	public void onAcctMgmt() {
		// In privacy mode the dialog with id 157 is shown, and its confirm action opens account
		// management; otherwise it opens at once. With privacy mode on and no activity, nothing
		// happens.
		Activity activity = getActivity();
		if (PrivacyModeUtil.isPrivacyMode(activity)) {
			if (activity != null) {
				activity.showDialog(157);
			}
		} else {
			openAccountManagement();
		}
	}

	private void openAccountManagement() {
		SsoAuthenticator.startAction(ActivityCallback.ACCOUNT_MANAGEMENT, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any language dialog ConfigLogic holds; guarded because m_logic is null if
		// onCreatePreferences never ran.
		if (m_logic != null) {
			m_logic.dismissLanguageDialog();
		}
	}

	@Override
	public void scrollToPreference(String key) {
		// Only a found key (position 0 or more) scrolls; an unknown key is ignored.
		int position = ViewUtils.findPreferencePosition(getPreferenceScreen(), key);
		if (position >= 0) {
			getListView().scrollToPosition(position);
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// The bundle is ignored; every dialog is chosen by id alone.
		return onCreateDialog(id);
	}

	/**
	 * Maps a dialog id to its dialog: most come from ConfigLogic, 41 to 43 are the express-login
	 * fields (null when express login is hidden), and any unknown id yields null.
	 */
	public Dialog onCreateDialog(int id) {
		switch (id) {
			case 32:
				return m_logic.getDialog();
			case 41:
				return m_expressLoginEnabledActivation;
			case 42:
				return m_expressLoginDisabledActivation;
			case 43:
				return m_expressLoginDisable;
			case 70:
				// Builds a certificate viewer for the live connection's peer certificate, logging
				// and returning null when there is no connection or no certificate.
				ConnectionWrapper connection = (ConnectionWrapper) control().getConnection().current();
				if (connection == null) {
					AppLog.error("can not show SSL_CERTIFICATE dlg - already disconnected");
					return null;
				}

				X509Certificate certificate = connection.getPeerCertificate();

				if (certificate == null) {
					AppLog.error("can not show SSL_CERTIFICATE dlg - no certificate");
					return null;
				}

				SslCertificateDialog sslDialog = new SslCertificateDialog(getActivity(), null, certificate);
				sslDialog.setCancelable(true);
				return sslDialog;
			case 75:
				return m_logic.createFxPrecisionHelp();
			case 80:
				return m_logic.createSyncColumnsHelp();
			case 90:
				return m_logic.createFxPreciseOrdersHelp();
			case 92:
				return m_logic.createOpenPositionHelp();
			case 109:
				return ViewUtils.createDialog(this);
			case 111:
				return m_logic.createExtendedLogHelp();
			case 112:
				return m_logic.createDebugModeHelp();
			case 114:
				return m_logic.createRollingTimeZoneHelp();
			case 118:
				return m_logic.createSimplifiedUiHelp();
			case 129:
				return m_logic.createSecurityDialog();
			case 130:
				return m_logic.createOpenPositionHelpCopy();
			case 132:
				return m_logic.createAutoReconnectHelp();
			case 136:
				return m_logic.createTradeButtonHelp();
			case 149:
				return m_logic.createTickColorSchemaHelp();
			case 150:
				return m_logic.createPrivacyModeHelp();
			case 157:
				// Confirming continues to account management, the step onAcctMgmt holds back in
				// privacy mode.
				final Runnable onConfirm = new Runnable() {
					@Override
					public void run() {
						openAccountManagement();
					}
				};
				return ViewUtils.createPrivacyModeDialog(getActivity(), onConfirm);
			default:
				return null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		// Keeps the autologout value under ConfigKeys.STATE_KEY across recreation; nothing is
		// written before m_logic exists.
		super.onSaveInstanceState(out);
		if (m_logic != null) {
			out.putInt(ConfigKeys.STATE_KEY, m_logic.getAutologoutValue());
		}
	}

	private void setupLanguagePreference() {
		// Disabled language selection removes the entry and returns before the cast and the
		// ConfigLogic setup.
		if (!PersistentSettings.instance.languageSelectionEnabled()) {
			removePreference("LANGUAGE");
			return;
		}

		final ListPreference preference = (ListPreference) findPreference("LANGUAGE");
		m_logic.setupLanguagePreference(preference, getActivity());
	}


	private void setupThemePreference() {
		// The THEME entry stays only while the static Control.pingEnabled flag is set.
		if (Control.pingEnabled) {
			final ListPreference preference = (ListPreference) findPreference("THEME");
			m_logic.setupThemePreference(preference);
		} else {
			removePreference("THEME");
		}
	}

	private void setupInvertedTickColorsPreference() {
		// Tick color schema is offered only when the read-only state enables theme inversion.
		if (control().getReadOnlyState().isThemeInversionEnabled()) {
			final ListPreference preference = (ListPreference) findPreference("TICK_COLORS_SCHEMA");
			m_logic.setupTicksColorSchema(preference);
		} else {
			removePreference("TICK_COLORS_SCHEMA");
		}
	}

	private static Control control() {
		return Control.getInstance();
	}

	private static UserSettings readOnlyAccessController() {
		return AppInstance.instance().readOnlyAccessController();
	}

	private void setupCloudPreference() {
		// Three cases decide the watchlist entries: with cloud allowed, the web library entry,
		// plus legacy import only when a token exists; with a token but no cloud, the sync screen
		// plus the save-to-cloud checkbox; with neither, all three are removed.
		final boolean cloudEnabled = control().getReadOnlyState().isAllowCloud();
		boolean tokenInfo = control().getTokenInfo() != null;

		if (cloudEnabled) {
			removePreference("SAVE_WATCHLISTS_TO_CLOUD");

			findPreference("WATCHLIST_IMPORT_AND_SYNC").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = WatchlistLibraryWebAppActivity.createIntent(getContext(), WatchlistLibraryWebAppSubscription.OpenMode.FROM_CONFIGURATION, null);
							intent.putExtra("atws.activity.open.message", ResourceStrings.getString(R.string.WATCHLISTS_SYNC_SEAMLESSLY));
							startActivity(intent);
							// Returning false lets the preference's default click handling run
							// after the activity starts.
							return false;
						}
					}
			);

			if (tokenInfo) {
				findPreference("LEGACY_WATCHLIST_IMPORT").setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								startActivity(new Intent(getActivity(), WatchlistSyncActivity.class));
								return false;
							}
						}
				);
			} else {
				removePreference("LEGACY_WATCHLIST_IMPORT");
			}
		} else if (tokenInfo) {
			findPreference("WATCHLIST_IMPORT_AND_SYNC").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							startActivity(new Intent(getActivity(), WatchlistSyncActivity.class));
							return false;
						}
					}
			);

			CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("SAVE_WATCHLISTS_TO_CLOUD");
			// Seeds the checkbox from per-user storage, not from the shared settings store the
			// screen is bound to.
			checkBoxPreference.setChecked(m_userPersistentStorage.saveWatchlistsToCloud());
			checkBoxPreference.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Save-to-cloud and local-only are always written as opposites;
							// turning cloud save off also notifies TableStateManager. Returning
							// true lets the checkbox show the new value.
							boolean value = (Boolean) newValue;
							m_userPersistentStorage.setSaveWatchlistsToCloud(value);
							m_userPersistentStorage.setWatchlistsLocalOnly(!value);
							if (!value) {
								TableStateManager.onCloudSaveDisabled(m_userPersistentStorage);
							}
							return true;
						}
					}
			);
			removePreference("LEGACY_WATCHLIST_IMPORT");
		} else {
			removePreference("WATCHLIST_IMPORT_AND_SYNC");
			removePreference("SAVE_WATCHLISTS_TO_CLOUD");
			removePreference("LEGACY_WATCHLIST_IMPORT");
		}

		// Trading settings open their own screen when allowed and are removed otherwise.
		boolean tradingEnabled = control().getReadOnlyState().isAllowTradingSettings();
		if (tradingEnabled) {
			findPreference("TRADING_SETTINGS").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							TradingSettingsActivity.openMainScreen(getActivity());
							return false;
						}
					}
			);
		} else {
			removePreference("TRADING_SETTINGS");
		}

		// The CLOUD entry is dropped only when trading settings, a token and cloud are all
		// unavailable, which is exactly when every branch above removed its entries.
		if (!tradingEnabled && !tokenInfo && !cloudEnabled) {
			removePreference("CLOUD");
		}
	}

	/**
	 * Returns before building anything when express login is hidden, leaving the three dialog
	 * fields null.
	 */
	private void setupExpressLoginPreference() {
		boolean hideExpressLogin = AppInstance.instance().hidesExpressLogin();
		if (hideExpressLogin) {
			removePreference(ConfigKeys.EXPRESS_LOGIN_KEY);
			return;
		}

		m_expressLoginEnabledActivation = LoginDialogs.createRetryDialog(getActivity(), m_onReadOnlyKeyArrived);
		m_expressLoginDisabledActivation = LoginDialogs.createSessionErrorDialog(getActivity());
		m_expressLoginDisable = createExpressLoginDisableConfirmationDialog();
		// The listener always returns false, so the tap itself never flips the checkbox. A true
		// value opens a session error dialog when the server client id equals
		// UserSettings.NO_CLIENT_ID and a retry dialog otherwise; false opens the disable
		// confirmation; any other value does nothing.
		m_logic.getConfigPreference().setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (Boolean.TRUE.equals(newValue)) {
					Integer clientId = control().getServerClientId();
					if (UserSettings.NO_CLIENT_ID.equals(clientId)) {
						LoginDialogs.createSessionErrorDialog(getActivity()).display();
					} else {
						LoginDialogs.createRetryDialog(getActivity(), m_onReadOnlyKeyArrived).display();
					}
				} else if (Boolean.FALSE.equals(newValue)) {
					createExpressLoginDisableConfirmationDialog().display();
				}

				return false;
			}
		});
	}

	private void setupBackBehaviorPreference() {
		ListPreference preference = (ListPreference) findPreference("SHOW_MENU_BACK");
		m_logic.setupBackButtonPreference(preference, getActivity());
	}

	private void setupShowConsolidatedExchange() {
		CheckBoxPreference showConsolidated = (CheckBoxPreference) findPreference("SHOW_CONSOLIDATED_EXCHANGE");
		// Returns silently when the XML has no such entry.
		if (showConsolidated == null) {
			return;
		}
		// Kept only when the read-only state allows showing exchanges; its state is read from and
		// written to per-user storage, and returning true lets the box follow the tap.
		if (control().getReadOnlyState().isAllowShowExchanges()) {
			showConsolidated.setChecked(m_userPersistentStorage.showConsolidatedExchange());
			showConsolidated.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					m_userPersistentStorage.setShowConsolidatedExchange((Boolean) newValue);
					return true;
				}
			});
		} else {
			removePreference("SHOW_CONSOLIDATED_EXCHANGE");
		}
	}

	@Override
	protected void onPreferencesChanged(String key) {
		super.onPreferencesChanged(key);
		// Only a change to the key from PersistentSettings.expressLoginKey() refreshes the
		// express-login preference; other keys get only the base handling.
		if (AppLog.stringsEqual(PersistentSettings.expressLoginKey(), key)) {
			m_logic.getConfigPreference();
		}
	}

	private SuppressibleDialog createExpressLoginDisableConfirmationDialog() {
		// The completion action and Yes both disable express login through the read-only access
		// controller, then refresh the preference; No has no action.
		final SuppressibleDialog dialog = new SuppressibleDialog(getActivity(), 43);
		final Runnable onYes = new Runnable() {
			@Override
			public void run() {
				readOnlyAccessController().disableExpressLogin();
				m_logic.getConfigPreference();
			}
		};
		dialog.setCompletionAction(onYes);
		dialog.setMessage(R.string.EXPRESS_LOGIN_DISABLE_CONFIRMATION);
		dialog.setPositiveButton(ResourceStrings.getString(R.string.YES), onYes);
		dialog.setNegativeButton(ResourceStrings.getString(R.string.NO), null);
		return dialog;
	}

	public boolean hasBulletins() {
		FragmentActivity act = getActivity();
		// False when detached; otherwise it casts the host to ConfigurationActivity and asks it.
		return act != null && ((ConfigurationActivity) act).hasBulletins();
	}

	@Override
	public void setTimezoneSummary(String timeZoneString) {
		// Puts the zone on the first line of the summary and the restart notice on the second.
		findPreference("TIMEZONE_SELECT").setSummary(timeZoneString + "\n" + ResourceStrings.getString(R.string.CHANGE_REQ_RESTART));
	}

	private void setupShowTradeLaunchpad() {
		CheckBoxPreference showTradeLaunchpad = (CheckBoxPreference) findPreference("SHOW_TRADE_LAUNCHPAD");
		// A present entry is removed when the read-only state does not allow the trade launchpad;
		// an absent entry is left alone.
		if (showTradeLaunchpad != null) {
			if (!control().getReadOnlyState().isAllowTradeLaunchpad()) {
				removePreference("SHOW_TRADE_LAUNCHPAD");
			}
		}
	}

	private void setupPostOrderStatusScreen() {
		CheckBoxPreference showPostOrderStatusScreen = (CheckBoxPreference) findPreference("POST_ORDER_STATUS_SCREEN");
		// A present entry is removed when post-trade experience is off in the read-only state; an
		// absent entry is left alone.
		if (showPostOrderStatusScreen != null) {
			if (!control().getReadOnlyState().isPostTradeExperienceEnabled()) {
				removePreference("POST_ORDER_STATUS_SCREEN");
			}
		}
	}
}
