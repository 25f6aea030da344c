package atws.shared.bulletins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


/**
 * The bulletins the server sent for the session, the one being read, and the screens told when they change.
 */
public class BulletinsHandler {

    public enum BulletinNavigation { NEXT, PREVIOUS }

    private final Object m_owner;
    private final List<String> m_bulletins = new ArrayList<>();
    private int m_current;

    /** owner: the session object the bulletins belong to (the login subscription). */
    public BulletinsHandler(Object owner) {
        m_owner = owner;
    }

    public synchronized List<String> getBulletins() {
        return Collections.unmodifiableList(new ArrayList<>(m_bulletins));
    }

    public synchronized boolean hasBulletins() {
        return !m_bulletins.isEmpty();
    }

    public synchronized String getCurrent() {
        return m_bulletins.isEmpty() ? null : m_bulletins.get(m_current);
    }

    /** Moves to the next or previous bulletin, staying within the list. */
    public synchronized void navigate(BulletinNavigation direction) {
        if (direction == BulletinNavigation.NEXT && m_current < m_bulletins.size() - 1) {
            m_current++;
        } else if (direction == BulletinNavigation.PREVIOUS && m_current > 0) {
            m_current--;
        }
    }

}
