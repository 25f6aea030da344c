package atws.shared.app;

/** The chat's share of the notifications legend. */
public class ChatLegend {
    private final int m_unreadCount;

    public ChatLegend(int unreadCount) {
        m_unreadCount = unreadCount;
    }

    public int getUnreadCount() { return m_unreadCount; }
}
