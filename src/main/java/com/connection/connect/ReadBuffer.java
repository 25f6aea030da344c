/*
 * Appends read chunks behind the bytes it already holds and grows the array when it is full.
 * data() returns the whole backing array, but only the first length() bytes are valid.
 */
package com.connection.connect;

import java.util.Arrays;

/**
 * A growing byte buffer for data read from a socket.
 */
public class ReadBuffer {
    private byte[] m_data;
    private int m_length;

    public ReadBuffer(byte[] initial, int length) {
        m_data = initial;
        m_length = length;
    }

    public void append(byte[] bytes, int count) {
        if (m_length + count > m_data.length) {
            // Grows to the larger of double the size or the exact need. For example, an 8-byte
            // array holding 6 bytes that gets 5 more grows to max(16, 11) = 16.
            m_data = Arrays.copyOf(m_data, Math.max(m_data.length * 2, m_length + count));
        }
        System.arraycopy(bytes, 0, m_data, m_length, count);
        m_length += count;
    }

    public byte[] data() {
        return m_data;
    }

    public int length() {
        return m_length;
    }
}
