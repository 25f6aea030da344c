package atws.shared.persistent;

/**
 * What the app remembers of the user's answers to its notices (suppressed dialogs, dismissed tooltips).
 */
public class PersistentCache {

    /** Forgets the answers, so the notices show again. */
    public static void clear() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings != null) {
            settings.reset();
        }
    }
}
