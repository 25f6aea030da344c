package ccp;

/**
 * The actions of a scanner storage request (ACTION field of ScannerRequest and its reply).
 */
public enum ScannerAction {
    LIST("L"),
    CREATE("C"),
    SAVE("V"),
    DELETE("D"),
    GET("G"),
    PARAMS("P"),
    REMOVE("R");

    private final String m_code;

    ScannerAction(String code) {
        m_code = code;
    }

    public String code() {
        return m_code;
    }

    /** The action of an ACTION code; null when unknown. */
    public static ScannerAction fromString(String code) {
        for (ScannerAction action : values()) {
            if (action.m_code.equals(code)) {
                return action;
            }
        }
        return null;
    }
}
