package utils;

/**
 * One option of a list the server sends: the text shown (label) and the value sent back.
 */
public class ListOption {
    private final String m_label;
    private final String m_value;

    public ListOption(String label, String value) {
        m_label = label;
        m_value = value;
    }

    public String label() {
        return m_label;
    }

    public String value() {
        return m_value;
    }
}
