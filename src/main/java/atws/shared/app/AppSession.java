package atws.shared.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.AppLog;

import app.control.Control;
import atws.app.AppInstance;

/**
 * What the app knows of the current session: whether its data has loaded, the notices the server sent for it
 * (the notifications legend, an assistant notice), and whether it expired.
 */
public class AppSession {

    public enum Status {
        NONE, LOADING, LOADED;

        public boolean isLoaded() {
            return this == LOADED;
        }
    }

    private volatile Status m_status = Status.NONE;
    private volatile boolean m_expired;
    private volatile boolean m_multiAccount;
    private volatile boolean m_accountManagementHidden;
    private volatile NotificationsLegend m_notificationsLegend;
    private volatile IBotDisplay m_iBotNotice;
    private final Map<String, Object> m_authData = new ConcurrentHashMap<>();

    public Status getStatus() { return m_status; }
    public void setStatus(Status status) { m_status = status; }
    public boolean isExpired() { return m_expired; }
    public boolean isMultiAccount() { return m_multiAccount; }
    public boolean isAccountManagementHidden() { return m_accountManagementHidden; }
    public NotificationsLegend getNotificationsLegend() { return m_notificationsLegend; }
    public void setNotificationsLegend(NotificationsLegend legend) { m_notificationsLegend = legend; }
    public IBotDisplay getIBotNotice() { return m_iBotNotice; }
    /** What the session's authentication left for later steps (e.g. a read-only session). */
    public Map<String, Object> getAuthData() { return m_authData; }

    /**
     * Ends the session: the session's data is dropped and the server connection is closed; a logged-in user's
     * watchlists are exported first, and the export's end logs out (LoginSubscription.startWatchListExport).
     */
    public void logout() {
        AppLog.log("AppSession.logout()", true);
        clear();
        if (Control.getInstance().isLoggedIn()) {
            AppInstance.instance().getLoginSubscription().startWatchListExport();
        } else {
            Control.getInstance().disconnect("logout", false);
        }
    }

    public void clear() {
        m_status = Status.NONE;
        m_notificationsLegend = null;
        m_iBotNotice = null;
        m_multiAccount = false;
        m_authData.clear();
    }
}
