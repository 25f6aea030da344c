package contract;

/**
 * Finer kinds of a sec type (the type code of a search result detail, picking its icon) and the
 * markers of the secondary (exchange) filter of the contract search.
 */
public class SecTypeConstants {
    public static final SecTypeConstants Stock = new SecTypeConstants(1, "STK");
    public static final SecTypeConstants Future = new SecTypeConstants(2, "FUT");
    public static final SecTypeConstants Option = new SecTypeConstants(3, "OPT");
    public static final SecTypeConstants Other = new SecTypeConstants(0, "");
    /** Filter entry: keep only details listed on the SECONDARY_TYPE exchange. */
    public static final SecTypeConstants PRIMARY_TYPE = new SecTypeConstants(-1, "PRIMARY");
    /** The exchange name kept by a PRIMARY_TYPE filter entry. */
    public static final SecTypeConstants SECONDARY_TYPE = new SecTypeConstants(-2, "SMART");

    private static final SecTypeConstants[] CODED = {Stock, Future, Option};

    private final int m_code;
    private final String m_text;

    private SecTypeConstants(int code, String text) {
        m_code = code;
        m_text = text;
    }

    /** The kind of a type code; Other when unknown. */
    public static SecTypeConstants fromCode(int code) {
        for (SecTypeConstants c : CODED) {
            if (c.m_code == code) {
                return c;
            }
        }
        return Other;
    }

    /** Trimmed, upper-case and never null, so trading classes compare as equal when they match. */
    public static String normalize(String text) {
        return text == null ? "" : text.trim().toUpperCase();
    }

    @Override
    public String toString() {
        return m_text;
    }
}
