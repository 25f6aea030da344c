package webapp;

/**
 * A REST web app to load by its URL; the URL loaded before is kept for the log.
 */
public class WebAppLoadRequest extends WebAppData {
    private final String m_loadedUrl;

    public WebAppLoadRequest(String url, String loadedUrl) {
        super(url);
        m_loadedUrl = loadedUrl;
    }

    /** A reload asks for a fresh web view. */
    public WebAppLoadRequest withReload(boolean reload) {
        setRenewRequired(reload);
        return this;
    }

    @Override
    public String toString() {
        return getContent() + " (was " + m_loadedUrl + ", renew=" + isRenewRequired() + ")";
    }
}
