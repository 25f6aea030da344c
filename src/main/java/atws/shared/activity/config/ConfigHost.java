package atws.shared.activity.config;

import android.app.Activity;

/**
 * The settings screen as the settings logic uses it.
 */
public interface ConfigHost {
    Activity getActivity();

    /**
     * Takes the setting with the key off the screen.
     *
     * @return true when it was there
     */
    boolean removePreference(String key);
}
