package atws.shared.ui.component;

/**
 * A screen whose values may be hidden (privacy mode).
 */
public interface PrivacyModeHost {
    boolean privacyMode();

    void privacyMode(boolean mode);
}
