package atws.shared.app;

/**
 * Flags of the login in progress.
 */
public class LoginFlags {

    private static volatile boolean s_cancelled;

    /** The user cancelled the login; cleared when a new login starts. */
    public static void setCancelled(boolean cancelled) {
        s_cancelled = cancelled;
    }

    public static boolean isCancelled() {
        return s_cancelled;
    }
}
