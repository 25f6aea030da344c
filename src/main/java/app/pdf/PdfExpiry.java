/*
 * Parses one expiry token into its value plus the default and regular flags, which are read from
 * the text after the first '#'.
 */
package app.pdf;

public class PdfExpiry {

    private final String expiry;

    private final boolean defaultExp;

    private final boolean regular;

    public boolean isRegular() {
        return regular;
    }

    public boolean isDefault() {
        return defaultExp;
    }

    public String getExpiry() {
        return expiry;
    }

    PdfExpiry(String expiry) {

        // expiry, then optional flags after '#': 'd' default, 'r' regular
        String[] expStr = expiry.split("#");

        this.expiry = expStr[0];

        // Flags are matched anywhere in the second segment: A#dr sets both, A sets neither, and
        // any third segment is ignored.
        defaultExp = expStr.length > 1 && expStr[1].indexOf("d") > -1;
        regular = expStr.length > 1 && expStr[1].indexOf("r") > -1;
    }

    @Override
    public String toString() {
        return "PdfExpiry [m_regular=" + regular + ", m_defaultExp=" + defaultExp + ", m_exp=" + expiry + "]";
    }
}
