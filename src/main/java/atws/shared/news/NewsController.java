package atws.shared.news;

/**
 * Runs a news subscription while its section is shown (active).
 */
public class NewsController {
    private final NewsSubscription m_subscription = new NewsSubscription();
    private boolean m_active;

    public NewsSubscription getSubscription() {
        return m_subscription;
    }

    public boolean isActive() {
        return m_active;
    }

    public void setActive(boolean active) {
        m_active = active;
    }
}
