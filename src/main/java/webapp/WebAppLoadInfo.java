package webapp;

/**
 * What a web view is to load: its URL, and whether a fresh web view is wanted for it.
 */
public abstract class WebAppLoadInfo {
    private boolean m_renewRequired;

    public abstract String getUrl();

    public boolean isRenewRequired() {
        return m_renewRequired;
    }

    protected void setRenewRequired(boolean renewRequired) {
        m_renewRequired = renewRequired;
    }
}
