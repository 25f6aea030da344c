package utils;

/**
 * An error text to show the user.
 */
public class ErrorMessage {
    private final String m_message;

    public ErrorMessage(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }

    @Override
    public String toString() {
        return m_message;
    }
}
