/*
 * Fills settings-screen preferences with strings stored in PersistentSettings under fixed keys.
 * Each value is shown as both the entry's text and its summary, and the entry is made unselectable
 * so it cannot be edited.
 */
package atws.shared.activity.preferences;

import androidx.preference.EditTextPreference;

import atws.shared.persistent.PersistentSettings;

/**
 * Read-only entries of the settings screen that show what the app knows of the server.
 */
public class EditTextPreferences {
    static final String LAST_FARM_KEY = "LAST_FARM";
    static final String SERVER_BUILD_AND_REV_KEY = "SERVER_BUILD_AND_REV";

    private EditTextPreferences() {
    }

    public static void setupLastFarm(EditTextPreference pref) {
        setupInfo(pref, LAST_FARM_KEY);
    }

    public static void setupServerBuildAndRev(EditTextPreference pref) {
        setupInfo(pref, SERVER_BUILD_AND_REV_KEY);
    }

    private static void setupInfo(EditTextPreference pref, String key) {
        // A missing preference is skipped, so callers may pass the result of a lookup that found
        // nothing.
        if (pref == null) {
            return;
        }
        final PersistentSettings settings = PersistentSettings.instance;
        // With no settings instance, or no stored value, the entry shows an empty string.
        final String value = settings != null ? settings.getString(key, "") : "";
        pref.setText(value);
        pref.setSummary(value);
        pref.setSelectable(false);
    }
}
