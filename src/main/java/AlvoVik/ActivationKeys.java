package AlvoVik;

/**
 * The instance's activation files: the encrypted activation data, stored by name (the hashed
 * device id) in the instance's settings.
 */
public class ActivationKeys {
    private final PreferenceStore preferences;

    ActivationKeys(PreferenceStore preferences) {
        this.preferences = preferences;
    }

    /** Stores the already encrypted content; the PIN that encrypted it is not kept. */
    void save(String name, String content, String pin) {
        preferences.put("IBK_FILE_" + name, content);
    }

    /** The content stored under the name, or null. */
    String read(String name) {
        return preferences.get("IBK_FILE_" + name);
    }
}
