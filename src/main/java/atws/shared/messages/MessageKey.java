/*
 * Immutable wrapper around a name that is equal and hashed by that name, so it works as a map or
 * set key. toString gives the name back unchanged.
 */
package atws.shared.messages;

/**
 * Names the message a row's text is loaded for.
 */
public final class MessageKey {

    private final String m_name;

    public MessageKey(String name) {
        m_name = name;
    }

    public String name() {
        return m_name;
    }

    @Override public boolean equals(Object o) {
        return o instanceof MessageKey && ((MessageKey) o).m_name.equals(m_name);
    }

    @Override public int hashCode() {
        return m_name.hashCode();
    }

    @Override public String toString() {
        return m_name;
    }
}
