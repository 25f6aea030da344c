package scanner;

import java.io.Serializable;

/**
 * A scanner to save: its (new) name and its parameters (JSON text).
 */
public class ScannerSaveRequest implements Serializable {
    private final String m_name;
    private final String m_params;

    public ScannerSaveRequest(String name, String params) {
        m_name = name;
        m_params = params;
    }

    public String getName() {
        return m_name;
    }

    public String getParams() {
        return m_params;
    }

    @Override
    public String toString() {
        return m_params;
    }
}
