package callback;

import linkmodel.LinkItem;

import utils.AppLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An action on the broker's web portal that the app opens with single sign-on (account management,
 * subscriptions, ...): its name, the kind of page, the mode, option flags and the service ids it is
 * about. The portal's addresses come from the server's "sso" links (handleLinks).
 */
public class ActivityCallback implements Serializable {
    public static final int OPT_WRITE = 1;
    public static final int OPT_LAUNCH = 2;
    public static final int OPT_SSO = 4;
    public static final int OPT_LOG_CHALLENGE = 8;

    /** The scheme of links that start an action in the app ("appaction://NAME?args"). */
    public static final String CALLBACK_SCHEME = "appaction://";

    public static final ActivityCallback ACCOUNT_MANAGEMENT = new ActivityCallback("AM.LOGIN", "portal", "W", OPT_WRITE | OPT_LAUNCH | OPT_SSO | OPT_LOG_CHALLENGE, null);
    public static final ActivityCallback DEFAULT = new ActivityCallback("SUBSCRIBE", "portal", "W", OPT_WRITE | OPT_LAUNCH | OPT_SSO, null);
    public static final ActivityCallback FALLBACK = new ActivityCallback("COMPLETE_APPLICATION", "portal", "W", OPT_WRITE | OPT_LAUNCH | OPT_SSO, null);
    public static final ActivityCallback HOME = new ActivityCallback("HOME", "portal", "R", OPT_LAUNCH | OPT_SSO, null);
    public static final ActivityCallback LOGOUT = new ActivityCallback("LOGOUT", "local", "R", 0, null);
    public static final ActivityCallback REST_WEB_APP = new ActivityCallback("REST_WEB_APP", "webapp", "R", OPT_SSO, null);
    /** The application in progress, available once the server named its page. */
    public static final ActivityCallback CURRENT = new ActivityCallback("CURRENT_APPLICATION", "portal", "W", OPT_WRITE | OPT_LAUNCH | OPT_SSO, null);
    /** The portal itself, for building its addresses. */
    public static final ActivityCallback instance = ACCOUNT_MANAGEMENT;

    private static volatile String s_portalUrl;
    private static volatile String s_currentUrl;

    private final String m_name;
    private final String m_type;
    private final String m_mode;
    private final int m_options;
    private final String m_service;
    private String m_commandArgs = "";
    private String m_returnLink;

    public ActivityCallback(String type, String mode, int options, String service) {
        this(DEFAULT.m_name, type, mode, options, service);
    }

    private ActivityCallback(String name, String type, String mode, int options, String service) {
        m_name = name;
        m_type = type;
        m_mode = mode;
        m_options = options;
        m_service = service;
    }

    public String getName() {
        return m_name;
    }

    public String getType() {
        return m_type;
    }

    public String getMode() {
        return m_mode;
    }

    public int getOptions() {
        return m_options;
    }

    public String getService() {
        return m_service;
    }

    public String getCommandArgs() {
        return m_commandArgs;
    }

    public String getReturnLink() {
        return CURRENT.m_name.equals(m_name) ? s_currentUrl : m_returnLink;
    }

    public boolean allowsWrite() {
        return (m_options & OPT_WRITE) != 0;
    }

    public boolean isAvailable() {
        return !CURRENT.m_name.equals(m_name) || AppLog.isNotEmpty(s_currentUrl);
    }

    /** The extra parameters of the sign-on request: the command arguments (the service ids go in it as "service"). */
    public Map<String, String> getExtraParams() {
        Map<String, String> extra = new HashMap<String, String>();
        if (AppLog.isNotEmpty(m_commandArgs)) {
            extra.put("args", m_commandArgs);
        }
        return extra;
    }

    /** The portal address of this action; a null path gives its main page. */
    public String buildUrl(String path) {
        String base = s_portalUrl;
        if (base == null) {
            return null;
        }
        return base + (base.contains("?") ? "&" : "?") + "action=" + m_name + (path != null ? "&path=" + path : "");
    }

    /** Service ids as the portal takes them: comma-separated, no blanks. */
    public static String parseServiceIds(String serviceIds) {
        return serviceIds == null ? null : serviceIds.replaceAll("[\\s;,]+", ",").replaceAll("^,|,$", "");
    }

    public static boolean isCallbackUrl(String url) {
        return url != null && url.startsWith(CALLBACK_SCHEME);
    }

    /** The action a callback link names ("appaction://NAME?args"), or null. */
    public static ActivityCallback fromLink(String link) {
        if (!isCallbackUrl(link)) {
            return null;
        }
        String rest = link.substring(CALLBACK_SCHEME.length());
        int q = rest.indexOf('?');
        String name = q < 0 ? rest : rest.substring(0, q);
        for (ActivityCallback a : new ActivityCallback[]{ACCOUNT_MANAGEMENT, DEFAULT, FALLBACK, HOME, LOGOUT, REST_WEB_APP, CURRENT}) {
            if (a.m_name.equalsIgnoreCase(name)) {
                ActivityCallback copy = new ActivityCallback(a.m_name, a.m_type, a.m_mode, a.m_options, a.m_service);
                copy.m_commandArgs = q < 0 ? "" : rest.substring(q + 1);
                return copy;
            }
        }
        return null;
    }

    public static boolean requiresLaunch(ActivityCallback action) {
        return action != null && (action.m_options & OPT_LAUNCH) != 0;
    }

    public static boolean isSsoFlow(ActivityCallback action) {
        return action != null && (action.m_options & OPT_SSO) != 0;
    }

    public static boolean isChallengeLoggable(ActivityCallback action) {
        return action != null && (action.m_options & OPT_LOG_CHALLENGE) != 0;
    }

    /**
     * Takes the portal's addresses from the server's sso links: subtype "portal" is the portal,
     * "current" the application in progress.
     */
    public static void handleLinks(List<LinkItem> links) {
        if (links == null) {
            return;
        }
        for (LinkItem link : links) {
            if ("current".equals(link.getSubtype())) {
                s_currentUrl = link.getUrl();
            } else if (s_portalUrl == null || "portal".equals(link.getSubtype())) {
                s_portalUrl = link.getUrl();
            }
        }
    }

    @Override
    public String toString() {
        return "ActivityCallback[" + m_name + " " + m_type + "/" + m_mode + (m_service != null ? " " + m_service : "") + "]";
    }
}
