package atws.shared.news;

import java.util.List;

/**
 * The news of a contract as a section of its screen asks for them: the headlines found (null
 * until they arrive; each its title, details and story id), and whom to tell when they change.
 */
public class NewsSubscription {
    private List<String[]> m_result;
    private Runnable m_updateCallback;

    public List<String[]> getResult() {
        return m_result;
    }

    public void setResult(List<String[]> headlines) {
        m_result = headlines;
        Runnable callback = m_updateCallback;
        if (callback != null) {
            callback.run();
        }
    }

    public void setUpdateCallback(Runnable callback) {
        m_updateCallback = callback;
    }
}
