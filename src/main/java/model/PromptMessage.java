package model;

/**
 * A message the server asks the user to read and confirm: its title and text.
 */
public class PromptMessage {
    private final String m_title;
    private final String m_message;

    public PromptMessage(String title, String message) {
        m_title = title;
        m_message = message;
    }

    public String getTitle() {
        return m_title;
    }

    public String getMessage() {
        return m_message;
    }

    @Override
    public String toString() {
        return "PromptMessage[" + m_title + ": " + m_message + "]";
    }
}
