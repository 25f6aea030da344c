package atws.shared.persistent;

/**
 * One-time flags kept across runs (e.g. the new mobile tour was shown).
 */
public enum PersistentFlags {
    MOBILE_TOUR_NEW;

    /** The stored flag of this name. */
    public final class Flag {
        public boolean isSet() {
            return PersistentSettings.instance.getBoolean("FLAG." + name(), false);
        }

        public void set(boolean value) {
            PersistentSettings.instance.putBoolean("FLAG." + name(), value);
        }
    }

    public Flag flag() {
        return new Flag();
    }
}
