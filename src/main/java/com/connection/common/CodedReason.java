package com.connection.common;

/**
 * A reason with a numeric id and a name.
 */
public class CodedReason {
    private final int m_id;
    private final String m_name;

    protected CodedReason(int id, String name) {
        m_id = id;
        m_name = name;
    }

    public int getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }
}
