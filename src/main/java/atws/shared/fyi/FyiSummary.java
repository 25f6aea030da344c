package atws.shared.fyi;

import atws.shared.bulletins.BulletinsListener;

/**
 * The summary text of the newest FYI notification, shown on the screens' header while unread.
 */
public class FyiSummary {

    private static final FyiSummary s_instance = new FyiSummary();
    private volatile String m_text;

    public static FyiSummary getInstance() {
        return s_instance;
    }

    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        m_text = text;
        BulletinsListener.notifyCurrent(BulletinsListener::onInNutshellFyiCountUpdated);
    }
}
