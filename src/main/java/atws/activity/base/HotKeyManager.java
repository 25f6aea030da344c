package atws.activity.base;

import android.app.Activity;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

/**
 * The secret key of the login options: a tap on its entry switches the dev build on or off (the
 * DEV_BUILD entry shows it; it takes effect when the login options close).
 */
public final class HotKeyManager {
    private HotKeyManager() {
    }

    public static void register(Preference key, final Activity activity) {
        key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference devBuild = preference.getPreferenceManager().findPreference("DEV_BUILD");
                devBuild.setChecked(!devBuild.isChecked());
                Toast.makeText(activity, "Dev build " + (devBuild.isChecked() ? "on" : "off"), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }
}
