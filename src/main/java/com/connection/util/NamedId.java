package com.connection.util;

/**
 * A constant with a numeric id and a name.
 */
public class NamedId {
    private final int m_id;
    private final String m_name;

    protected NamedId(int id, String name) {
        m_id = id;
        m_name = name;
    }

    public int getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name + "(" + m_id + ")";
    }
}
