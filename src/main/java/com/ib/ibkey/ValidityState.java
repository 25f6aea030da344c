package com.ib.ibkey;

/**
 * State of an input field: valid, or in error with an optional message to show under it.
 */
public class ValidityState {
    public static final ValidityState VALID = new ValidityState(true, null);
    public static final ValidityState ERROR = new ValidityState(false, null);

    private final boolean m_valid;
    private final String m_message;

    protected ValidityState(boolean valid, String message) {
        m_valid = valid;
        m_message = message;
    }

    public boolean isValid() {
        return m_valid;
    }

    /** Text to show for an invalid field; null shows only the error mark. */
    public String errorMessage() {
        return m_message;
    }
}
