package AlvoVik;

/**
 * Second factor devices the authenticator server can ask for, by their server codes.
 */
public enum SecondFactorType {
    IBTK("6"),
    BINGO("3"),
    SWTK("4.1"),
    SMS("4.2"),
    SWCR("5"),
    SWCR_CARD("5.1"),
    SWCR_ANDROID("5.2a"),
    SWCR_IOS("5.2i");

    private final String code;

    SecondFactorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of a server code, or null for an unknown code. */
    public static SecondFactorType fromCode(String code) {
        for (SecondFactorType type : values()) {
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
