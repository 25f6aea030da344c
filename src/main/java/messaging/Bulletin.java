package messaging;

/**
 * A bulletin the server sent to the user: its id, its text (HTML) and whether the user has read it.
 */
public class Bulletin {
    private final int m_id;
    private final String m_text;
    private volatile boolean m_read;

    public Bulletin(int id, String text, boolean read) {
        m_id = id;
        m_text = text == null ? "" : text;
        m_read = read;
    }

    public int id() {
        return m_id;
    }

    public String text() {
        return m_text;
    }

    public boolean isRead() {
        return m_read;
    }

    public void setRead(boolean read) {
        m_read = read;
    }

    @Override
    public String toString() {
        return "Bulletin[" + m_id + (m_read ? " read]" : "]");
    }
}
