package app.orders;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How long an order stays working (its time in force), by its server code: DAY, GTC, ... DEFAULT
 * is the one an order gets when nothing else is chosen.
 */
public final class TifOrder {
    private static final Map<String, TifOrder> BY_CODE = new LinkedHashMap<>();

    public static final TifOrder DAY = new TifOrder("DAY", "Day", true);
    public static final TifOrder GTC = new TifOrder("GTC", "Good-Til-Canceled", true);
    public static final TifOrder IOC = new TifOrder("IOC", "Immediate-or-Cancel", true);
    public static final TifOrder OPG = new TifOrder("OPG", "At the Opening", true);
    public static final TifOrder DEFAULT = DAY;

    private final String m_code;
    private final String m_displayName;

    private TifOrder(String code, String displayName, boolean known) {
        m_code = code;
        m_displayName = displayName;
        if (known) {
            BY_CODE.put(code, this);
        }
    }

    /**
     * The time in force of a code; an unknown one is made for the code when asked to (shown as the
     * code, empty for none), else null.
     */
    public static TifOrder fromCode(String code, boolean createUnknown) {
        TifOrder r = code != null ? BY_CODE.get(code.trim().toUpperCase()) : null;
        if (r == null && createUnknown) {
            r = new TifOrder(code == null ? "" : code, code == null ? "" : code, false);
        }
        return r;
    }

    public String getCode() {
        return m_code;
    }

    public String getName() {
        return m_code;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    @Override
    public String toString() {
        return m_code;
    }
}
