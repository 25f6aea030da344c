package common;

import atws.shared.app.AutoLogout;

/**
 * Forgets how the last session ended, so that the next login starts afresh.
 */
public final class SessionCleaner {
    private SessionCleaner() {
    }

    public static void clear() {
        AutoLogout.reset();
    }
}
