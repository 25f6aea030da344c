/*
 * Adds the developer login options on top of the production ones: the parent first inflates its
 * XML, sets the store name and wires the farm entry, then this class appends its own XML to the
 * same screen. Entries are shown, hidden or removed according to the push manager, app settings
 * and whether the simulator is active. Some write straight through to live objects such as the
 * connection status. Each stop of the screen notifies the UI thread helper and clears the session
 * cleaner.
 */
package atws.activity.config;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import utils.AppLog;

import common.SessionCleaner;

import atws.activity.base.HotKeyManager;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.app.R;
import atws.app.UiThread;
import atws.shared.app.AppSettings;
import atws.shared.app.DeviceInfo;
import atws.shared.ibpush.manager.PushManager;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ViewUtils;

import app.control.Control;

public class LoginOptionsFragment extends ProdLoginOptionsFragment {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Must run first so the production entries and the store name exist before these entries
		// are added.
		super.onCreatePreferences(savedInstanceState, rootKey);

		addPreferencesFromResource(R.xml.login_options);
		// a failed hot key registration disables further attempts
		if (!ViewUtils.privateHotKeyDisabled) {
			try {
				HotKeyManager.register(findPreference("INVOKE_DEBUG_KEY"), getActivity());
			} catch (Exception e) {
				ViewUtils.privateHotKeyDisabled = true;
				AppLog.logException("PrivateHotKeyManager access error: " + e, e);
			}
		}

		// Push entries are hidden with setVisible rather than removed, so they stay in the
		// hierarchy.
		final boolean pushEnabled = PushManager.instance().isEnabled();

		findPreference("IB_PUSH_SECTION").setVisible(pushEnabled);
		final EditTextPreference ibPushServiceFarm = (EditTextPreference) findPreference("IB_PUSH_SERVICE_FARM");
		ibPushServiceFarm.setVisible(pushEnabled);
		ibPushServiceFarm.setSummary(PersistentSettings.instance.pushServiceFarm());
		ibPushServiceFarm.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// A null value keeps the old summary but is still accepted.
						if (newValue != null) {
							preference.setSummary(newValue.toString());
						}
						return true;
					}
				}
		);


		findPreference("IB_PUSH_TEST_CIPHER").setVisible(pushEnabled);
		findPreference("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR").setVisible(pushEnabled);
		findPreference("IB_PUSH_EXTENDED_LOG").setVisible(pushEnabled);


		findPreference("USE_NEAREST_SERVER").setVisible(AppSettings.nearestServerAvailable());
		findPreference("USE_NS_SECURE_CONNECT").setVisible(AppSettings.secureConnectAvailable());

		final Preference telemetryPreference = findPreference("ENABLE_TELEMETRY");
	  	// The instanceof test also skips the block when the entry is absent. The box starts from
	  	// the connection status and writes back to it, ignoring non-Boolean values.
	  	if (telemetryPreference instanceof  CheckBoxPreference) {
			((CheckBoxPreference) telemetryPreference).setChecked(Control.getInstance().getConnectionStatus().isEnabled());
			telemetryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Boolean) {
						Control.getInstance().getConnectionStatus().setEnabled((Boolean) newValue);
					}
					return true;
				}
			});
		}

		// The IB_KEY entries stay only while the simulator is active, with their titles passed
		// through applyWhiteLabeledPreference; otherwise the section and both entries are removed.
		if (DeviceInfo.isSimulatorActive()) {
			applyWhiteLabeledPreference("IB_KEY_QA_MODE", "${keyApp}");
			Preference ibKeyRecoveryPreference = findPreference("IB_KEY_RECOVERY");
			applyWhiteLabeledPreference(ibKeyRecoveryPreference, "${keyApp}");
			ibKeyRecoveryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The activity is finished before the recovery screen starts, so the start
					// uses the preference's context rather than the activity.
					getActivity().finish();
					IbKeyRecoveryActivity.startIbKeyRecoveryActivity(preference.getContext(), false);
					return true;
				}
			});
		} else {
			removePreference("IB_KEY_SECTION");
			removePreference("IB_KEY_QA_MODE");
			removePreference("IB_KEY_RECOVERY");
		}

		final Preference devBuild = findPreference("DEV_BUILD");
		if (devBuild != null) {
			devBuild.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning false blocks the change, so the box can't be toggled from here.
					Toast.makeText(getActivity(), "This option changed by the secret key", Toast.LENGTH_LONG).show();
					return false;
				}
			});
		}
	}

	@Override
	public void onStop() {
		// Runs on every stop, not only when the screen is left for good.
		super.onStop();
		UiThread.onLoginOptionsStopped();
		SessionCleaner.clear();
	}

}
