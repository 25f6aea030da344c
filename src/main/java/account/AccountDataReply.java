package account;

import java.util.ArrayList;
import java.util.List;

/**
 * Error part of the server's reply to an account data request: the messages shown below the page.
 */
public class AccountDataReply {
    private final List<ErrorMessage> m_errorMessages = new ArrayList<>();

    public List<ErrorMessage> getErrorMessages() {
        return m_errorMessages;
    }

    /**
     * One error line: its text and, when the server names one, the id of a predefined message.
     */
    public static class ErrorMessage {
        private final String m_message;
        private final String m_predefinedMessageId;

        public ErrorMessage(String message, String predefinedMessageId) {
            m_message = message;
            m_predefinedMessageId = predefinedMessageId;
        }

        public String getMessage() {
            return m_message;
        }

        public String getPredefinedMessageId() {
            return m_predefinedMessageId;
        }
    }
}
