package com.connection.util;

/**
 * Reads a text token by token; tokens are the parts between the separator (empty parts included).
 */
public class Tokenizer {
    private final String[] m_tokens;
    private int m_next;

    public Tokenizer(String text, String separator) {
        m_tokens = text == null ? new String[0] : text.split(java.util.regex.Pattern.quote(separator), -1);
    }

    public boolean hasMoreTokens() {
        return m_next < m_tokens.length;
    }

    /** The next token, or null when there is none. */
    public String nextToken() {
        return hasMoreTokens() ? m_tokens[m_next++] : null;
    }
}
