package com.ib.ibkey;

import AlvoVik.ActivationError;

/**
 * An error reported by the authenticator SDK, with the text shown to the user.
 */
public class IbKeyItem {
    private final ActivationError m_error;
    private final String m_description;

    public IbKeyItem(ActivationError error, String description) {
        m_error = error;
        m_description = description;
    }

    public ActivationError getActivationError() {
        return m_error;
    }

    public String getDescription() {
        return m_description;
    }

    @Override
    public String toString() {
        return m_error + " (" + m_description + ")";
    }
}
