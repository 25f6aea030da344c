/*
 * Config host contract adding key-based preference lookup, account management launch and timezone
 * summary updates.
 */
package atws.activity.config;

import androidx.preference.Preference;

import atws.shared.activity.config.ConfigHost;

public interface PreferenceHost extends ConfigHost {
    <T extends Preference> T findPreference(CharSequence text);

    void onAcctMgmt();

    void setTimezoneSummary(String timeZoneString);
}
