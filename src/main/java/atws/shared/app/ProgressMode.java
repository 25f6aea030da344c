package atws.shared.app;

import atws.shared.persistent.PersistentSettings;

/**
 * How the login shows its progress: as a dialog over the current screen, or inline on the login screen.
 */
public class ProgressMode {

    public static boolean isDialogMode() {
        return PersistentSettings.instance != null && PersistentSettings.instance.getBoolean("PROGRESS_DIALOG_MODE", true);
    }
}
