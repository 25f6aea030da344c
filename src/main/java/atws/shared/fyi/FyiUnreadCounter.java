package atws.shared.fyi;

import atws.shared.bulletins.BulletinsListener;

/**
 * The number of unread FYI notifications, as the menu's badge shows it.
 */
public class FyiUnreadCounter {

    private static final FyiUnreadCounter s_instance = new FyiUnreadCounter();
    private volatile int m_count;

    public static FyiUnreadCounter instance() {
        return s_instance;
    }

    public int getCount() {
        return m_count;
    }

    public void setCount(int count) {
        m_count = Math.max(0, count);
        BulletinsListener.notifyCurrent(BulletinsListener::onFyisUpdated);
    }

    /** Empty when nothing is unread; "99+" above 99. */
    public String getCounterText() {
        int c = m_count;
        return c <= 0 ? "" : c > 99 ? "99+" : String.valueOf(c);
    }
}
