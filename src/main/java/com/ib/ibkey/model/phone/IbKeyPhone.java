package com.ib.ibkey.model.phone;

import java.io.Serializable;

/**
 * A phone number that an activation code can be sent to: picked from the user's phones on file or
 * entered on the add-phone screen.
 */
public class IbKeyPhone implements Serializable {
    public enum PhoneType {
        MOBILE, HOME, WORK;
    }

    private final String m_number;
    private final PhoneType m_type;
    private final String m_countryCode;

    public IbKeyPhone(String number, String countryCode, PhoneType type) {
        m_number = number;
        m_type = type;
        m_countryCode = countryCode;
    }

    public String number() {
        return m_number;
    }

    public PhoneType type() {
        return m_type;
    }

    public String countryCode() {
        return m_countryCode;
    }

    @Override
    public String toString() {
        return (m_countryCode == null || m_countryCode.isEmpty() ? "" : "+" + m_countryCode + " ") + m_number;
    }
}
