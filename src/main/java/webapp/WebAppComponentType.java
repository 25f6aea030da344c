package webapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One web app component session on the channel: which kind of web app, its session id and the
 * listener its data goes to. Control subscribes and unsubscribes it; toString() is the PARAMS text
 * {"S": sessionId, "K": kind}.
 */
public class WebAppComponentType {

    /** A kind of web app: getKey() names it on the channel, getValue() is its readable name. */
    public interface ComponentKind {
        String getKey();

        String getValue();
    }

    public enum WebAppComponentKind implements ComponentKind {
        HOMEPAGE("hp", "homepage"),
        COMBO("cmb", "combo"),
        BOT("bot", "bot"),
        COLUMN("col", "columns"),
        PERF("perf", "performance"),
        SWIFT("sw", "swiftorder"),
        FUNDUMENTALS("fnd", "fundamentals"),
        MFUNDS("mf", "mutualfunds"),
        CALENDAR("cal", "calendar"),
        TRADING_SETTINGS("ts", "tradingsettings"),
        OPTION_EXERCISE("oe", "optionexercise"),
        WATCHLIST("wl", "watchlist"),
        VIDEO("vid", "video");

        private final String m_key;
        private final String m_value;

        WebAppComponentKind(String key, String value) {
            m_key = key;
            m_value = value;
        }

        @Override
        public String getKey() {
            return m_key;
        }

        @Override
        public String getValue() {
            return m_value;
        }
    }

    private final WebAppListener m_listener;
    private final String m_sessionId;
    private final String m_kind;

    public WebAppComponentType(WebAppListener listener, String sessionId, String kind) {
        m_listener = listener;
        m_sessionId = sessionId;
        m_kind = kind;
    }

    public WebAppListener getListener() {
        return m_listener;
    }

    public String getSessionId() {
        return m_sessionId;
    }

    public String getKind() {
        return m_kind;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("S", m_sessionId).put("K", m_kind).toString();
        } catch (JSONException e) {
            return m_sessionId + ":" + m_kind;
        }
    }
}
