package AlvoVik;

/**
 * Kind of a phone on file, by the server's code.
 */
public enum PhoneType {
    MOBILE("M"), HOME("H"), WORK("W");

    private final String code;

    PhoneType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** By code or by name, ignoring case; unknown values give MOBILE. */
    public static PhoneType fromCode(String value) {
        for (PhoneType type : values()) {
            if (type.code.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return MOBILE;
    }
}
