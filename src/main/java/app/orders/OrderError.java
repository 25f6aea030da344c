package app.orders;

import java.util.Collections;
import java.util.List;

/**
 * The server's answer to an order cancel: its message (empty when all went well) and the ids of
 * the orders it could not cancel.
 */
public class OrderError {
    private final String m_message;
    private final List<String> m_failureList;

    public OrderError(String message, List<String> failureList) {
        m_message = message;
        m_failureList = failureList == null ? Collections.<String>emptyList() : failureList;
    }

    public String getMessage() {
        return m_message;
    }

    public List<String> getFailureList() {
        return m_failureList;
    }

    @Override
    public String toString() {
        return "OrderError[" + m_message + ", failed=" + m_failureList + "]";
    }
}
