package common;

import atws.shared.persistent.PersistentSettings;

/**
 * A feature of the app that the server allows (a feature bit) and that a local override may force on or
 * off. The override is kept in the app's settings as "FEATURE.<name>" (debug screens set it).
 */
public class FeatureSetting {
    private final String m_name;

    /** A setting of the key authenticator's features. */
    public static class IbKeySetting extends FeatureSetting {
        public IbKeySetting(String name) { super(name); }
    }

    /** A setting that the user manages in the settings screen. */
    public static class ManagedSetting extends FeatureSetting {
        public ManagedSetting(String name) { super(name); }
    }

    /** A setting of the news screens. */
    public static class NewsSetting extends FeatureSetting {
        public NewsSetting(String name) { super(name); }
    }

    /** A setting that only the server's feature bit turns on. */
    public static class ServerSetting extends FeatureSetting {
        public ServerSetting(String name) { super(name); }
    }

    /** A setting of a feature on trial. */
    public static class TrailSetting extends FeatureSetting {
        public TrailSetting(String name) { super(name); }
    }

    public FeatureSetting(String name) {
        this(name, false);
    }

    /**
     * A setting given true is one that a developer may switch on the device (its WITH_FEATURE_TAG lists it): the
     * argument is not its value. Every setting is off unless the server's bit, the caller's value or that switch
     * turns it on (a CN build is a build of its own, not this one's default).
     */
    public FeatureSetting(String name, boolean switchable) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    private String key() {
        return "FEATURE." + m_name;
    }

    /** With no server's bit nor caller's value: the switch when set, else off. */
    public boolean isEnabledByDefault() {
        return resolve(false);
    }

    /** The local override, or null when none is set. */
    public Boolean getOverride() {
        PersistentSettings s = PersistentSettings.instance;
        return s != null && s.contains(key()) ? Boolean.valueOf(s.getBoolean(key(), false)) : null;
    }

    /** The override when set, else the value given (the server's bit or the caller's default). */
    public boolean resolve(boolean value) {
        Boolean o = getOverride();
        return o != null ? o : value;
    }

    /** The override when set, else off. */
    public boolean isEnabled() {
        return resolve(false);
    }

    public boolean isEnabled(boolean value) {
        return resolve(value);
    }

    public boolean allowed(boolean value) {
        return resolve(value);
    }

    private static boolean setting(String key) {
        PersistentSettings s = PersistentSettings.instance;
        return s != null && s.getBoolean(key, false);
    }

    /** The app's debug switch ("DEBUG" in the settings). */
    public static boolean isDebug() {
        return setting("DEBUG");
    }

    public static boolean isDebugEnabled() {
        return isDebug();
    }

    /** The extended log switch ("EXTENDED_LOG" in the settings). */
    public static boolean isDebugLogging() {
        return setting("EXTENDED_LOG");
    }
}
