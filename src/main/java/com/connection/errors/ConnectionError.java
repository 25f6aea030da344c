package com.connection.errors;

import utils.AppLog;

/**
 * An error of the connection or the login: the message for the user and a description for the log.
 */
public class ConnectionError {
    private final int m_code;
    private final String m_message;
    private final String m_description;

    public ConnectionError(String message, String description) {
        this(0, message, description);
    }

    public ConnectionError(int code, String message, String description) {
        m_code = code;
        m_message = message;
        m_description = description;
    }

    /** The error's code; 0 when it has none. */
    public int getCode() {
        return m_code;
    }

    public String getUserMessage() {
        return m_message;
    }

    /** The text for the user. */
    public String message() {
        return m_message;
    }

    /** The internal description, for the log. */
    public String getDescription() {
        return m_description;
    }

    /** More detail on the error, when there is any. */
    public String getDetail() {
        return null;
    }

    /** Whether the user is to see the error: it has a message. */
    public boolean isDisplayable() {
        return AppLog.isNotEmpty(m_message);
    }

    public boolean isShowable() {
        return isDisplayable();
    }

    @Override
    public String toString() {
        return m_description + ": " + m_message;
    }
}
