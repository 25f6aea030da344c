package messages;

/**
 * One tagged value of a message: written on the wire as tag=value.
 */
public class Field {
    private final int m_tag;
    private final String m_value;

    public Field(int tag, String value) {
        m_tag = tag;
        m_value = value;
    }

    public int getTag() {
        return m_tag;
    }

    public String getValue() {
        return m_value;
    }

    @Override
    public String toString() {
        return m_tag + "=" + m_value;
    }
}
