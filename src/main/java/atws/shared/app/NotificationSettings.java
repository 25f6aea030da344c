package atws.shared.app;

/**
 * The user's notification choices as the toolbar's notification button reads them: FYI support and the alert
 * settings.
 */
public class NotificationSettings {

    /** The FYI notifications' part. */
    public static class FyiSettings {
        private boolean m_supported = true;

        public boolean isSupported() { return m_supported; }
    }

    private final FyiSettings m_fyiSettings = new FyiSettings();
    private final NotificationAlertSettings m_alertSettings = new NotificationAlertSettings();

    /**
     * Notifications enabled as the login form reads them (LoginActLogic.isDemoMode): this answers whether the session is
     * the demo's, so the form then shows the Paper tab; push notifications have their own setting (PushManager).
     */
    public boolean isEnabled() { return app.control.Control.isDemoMode(); }
    public FyiSettings getFyiSettings() { return m_fyiSettings; }
    public NotificationAlertSettings getAlertSettings() { return m_alertSettings; }
}
