package orders;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An order type by its server name ("LMT", "STP", ...).
 */
public final class OrderTypeToken {
    private static final Map<String, OrderTypeToken> BY_NAME = new LinkedHashMap<>();

    public static final OrderTypeToken MARKET = new OrderTypeToken("MKT");
    public static final OrderTypeToken LIMIT = new OrderTypeToken("LMT");
    public static final OrderTypeToken STOP = new OrderTypeToken("STP");
    public static final OrderTypeToken STOP_LIMIT = new OrderTypeToken("STP LMT");
    public static final OrderTypeToken TRAILING = new OrderTypeToken("TRAIL");
    public static final OrderTypeToken TRAILING_LIMIT = new OrderTypeToken("TRAIL LIMIT");
    public static final OrderTypeToken MARKET_IF_TOUCHED = new OrderTypeToken("MIT");
    public static final OrderTypeToken LIMIT_ON_CLOSE = new OrderTypeToken("LOC");
    public static final OrderTypeToken LIMIT_ON_OPEN = new OrderTypeToken("LOO");
    public static final OrderTypeToken VOLATILITY = new OrderTypeToken("VOL");

    private final String m_name;

    private OrderTypeToken(String name) {
        m_name = name;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return m_name;
    }

    public boolean isTrailing() {
        return this == TRAILING || this == TRAILING_LIMIT;
    }

    /** The type of a server name (case and surrounding blanks ignored); null when unknown. */
    public static OrderTypeToken fromName(String name) {
        return name == null ? null : BY_NAME.get(name.trim().toUpperCase());
    }

    @Override
    public String toString() {
        return m_name;
    }
}
