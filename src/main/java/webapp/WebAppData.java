package webapp;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * A web app page to show: a URL, or the page's own text (a downloaded web app file), which is
 * loaded as a data URL.
 */
public class WebAppData extends WebAppLoadInfo {
    private final String m_content;

    public WebAppData(String content) {
        m_content = content;
    }

    public String getContent() {
        return m_content;
    }

    @Override
    public String getUrl() {
        if (m_content == null || m_content.isEmpty()) {
            return null;
        }
        if (m_content.matches("(?s)^(https?|file|data):.*")) {
            return m_content;
        }
        return "data:text/html;charset=utf-8;base64," + Base64.encodeToString(m_content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return m_content;
    }
}
