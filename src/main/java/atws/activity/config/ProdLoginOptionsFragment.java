/*
 * Shows the production login options and checks edits to the FARM entry before they are stored. A
 * valid hyphenated bare name is completed with a fixed host and port suffix. Any entry naming a
 * host updates the primary connection settings. An entry that fails the pattern or port limit is
 * rejected with a toast. No dialogs are created by id here.
 */
package atws.activity.config;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import utils.AppLog;

import atws.app.R;
import atws.shared.resources.ResourceStrings;

import com.connection.connect.ConnectionSettings;
import com.connection.connect.ConnectionType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProdLoginOptionsFragment extends BasePreferenceFragment
{
	private static Pattern farmPattern = Pattern.compile("^[a-zA-Z0-9-]+(@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-.]+)*(\\:[0-9]{1,5})?)?$");

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The preferences read and write the app's settings store itself, so they show the stored values.
		getPreferenceManager().setSharedPreferencesName("tws_settings");
		addPreferencesFromResource(R.xml.login_options_prod);
		preferenceTitle("BUILD_ID", ResourceStrings.getString(R.string.IB_VERSION, "${companyName}"));
		final Preference fevvv= (Preference) findPreference("FARM");
		if(fevvv!=null) {
			fevvv.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							String farmNew=(String)newValue;
							// An empty entry is accepted without checks and leaves the server
							// untouched.
							if(AppLog.isNotEmpty(farmNew)){
								Matcher matcher=farmPattern.matcher(farmNew);
								// substring(1) drops the colon from group 3; the five-digit limit
								// keeps parseInt from overflowing.
								boolean m=matcher.matches() && (matcher.group(3)==null || Integer.parseInt(matcher.group(3).substring(1))<=65535);
								if(m) {
									boolean needComplete=completeFarmName(farmNew);
									// A hyphenated bare name such as "ab-1" gets the suffix.
									// setText stores the completed text, and returning false stops
									// the framework from overwriting it with the uncompleted
									// value.
									if(needComplete) {
										farmNew=farmNew+"@farm.example:4000";
										((EditTextPreference) preference).setText(farmNew);
										useServer(farmNew);
										return false;
									}
									useServer(farmNew);
									return true;
								}
								else{
									Toast.makeText(getContext(), "Wrong connection string", Toast.LENGTH_LONG).show();
									return false;
								}
							}
							return true;
						}
					}
			);

		}
	}

	/**
	 * The next login connects to the server of a "name@host:port" entry (port 4000 when none is given); a name
	 * alone leaves the server as it is.
	 */
	private static void useServer(String farm) {
		int at = farm.indexOf('@');
		if (at >= 0) {
			String[] hostPort = farm.substring(at + 1).split(":");
			ConnectionSettings settings = ConnectionSettings.get(ConnectionType.PRIMARY);
			// The port was already limited to digits by farmPattern or comes from the fixed
			// suffix, so parseInt gets a number here; the current ssl flag is kept.
			settings.set(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : ConnectionSettings.DEFAULT_PORT, settings.ssl());
		}
	}

	/**
	 * True only for a name with a hyphen and no '@': "ab-1" is true, while "ab" and "ab-1@h" are
	 * false.
	 */
	private boolean completeFarmName(String fevvv) {
		return fevvv.contains("-") && !fevvv.contains("@");
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// No dialog is created by id on this screen.
		return null;
	}
}
