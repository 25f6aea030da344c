package atws.shared.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The notices waiting for the user, as the server lists them: bulletins and the chat's unread messages.
 */
public class NotificationsLegend {
    private final List<String> m_bulletins = new ArrayList<>();
    private final ChatLegend m_chatLegend;

    public NotificationsLegend(List<String> bulletins, ChatLegend chatLegend) {
        if (bulletins != null) {
            m_bulletins.addAll(bulletins);
        }
        m_chatLegend = chatLegend;
    }

    public List<String> getBulletins() { return m_bulletins; }
    public ChatLegend getChatLegend() { return m_chatLegend; }
}
