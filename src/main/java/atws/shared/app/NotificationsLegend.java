package atws.shared.app;

import java.util.Collections;
import java.util.List;

import atws.shared.bulletins.BulletinsHandler;
import messaging.Bulletin;

/**
 * The notices waiting for the user: the bulletins not read yet (as the session's bulletins handler holds them)
 * and the chat's unread messages.
 */
public class NotificationsLegend {
    private final BulletinsHandler m_bulletins;
    private final ChatLegend m_chatLegend;

    public NotificationsLegend(BulletinsHandler bulletins, ChatLegend chatLegend) {
        m_bulletins = bulletins;
        m_chatLegend = chatLegend;
    }

    public List<Bulletin> getBulletins() {
        return m_bulletins != null ? m_bulletins.unreadBulletins() : Collections.<Bulletin>emptyList();
    }

    public ChatLegend getChatLegend() { return m_chatLegend; }
}
