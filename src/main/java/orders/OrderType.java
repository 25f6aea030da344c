package orders;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An order type by its server code ("LMT", "STP", ...) with the name shown for it. NONE, EMPTY,
 * DEFAULT and FALLBACK are no real type: no type, an unset type, the user's default type and the
 * type used when the wanted one is not allowed.
 */
public final class OrderType {
    private static final Map<String, OrderType> BY_NAME = new LinkedHashMap<>();

    public static final OrderType MARKET = new OrderType("MKT", "Market");
    public static final OrderType LIMIT = new OrderType("LMT", "Limit");
    public static final OrderType STOP = new OrderType("STP", "Stop");
    public static final OrderType STOP_LIMIT = new OrderType("STP LMT", "Stop Limit");
    public static final OrderType TRAILING = new OrderType("TRAIL", "Trailing Stop");
    public static final OrderType TRAILING_LIMIT = new OrderType("TRAIL LIMIT", "Trailing Stop Limit");
    public static final OrderType MARKET_IF_TOUCHED = new OrderType("MIT", "Market if Touched");
    public static final OrderType LIMIT_IF_TOUCHED = new OrderType("LIT", "Limit if Touched");
    public static final OrderType MARKET_ON_CLOSE = new OrderType("MOC", "Market on Close");
    public static final OrderType MARKET_ON_OPEN = new OrderType("MOO", "Market on Open");
    public static final OrderType LIMIT_ON_CLOSE = new OrderType("LOC", "Limit on Close");
    public static final OrderType LIMIT_ON_OPEN = new OrderType("LOO", "Limit on Open");
    public static final OrderType MARKET_TO_LIMIT = new OrderType("MTL", "Market to Limit");
    public static final OrderType RELATIVE = new OrderType("REL", "Relative");
    public static final OrderType MIDPRICE = new OrderType("MIDPRICE", "Midprice");
    public static final OrderType PEGGED_TO_MARKET = new OrderType("PEG MKT", "Pegged to Market");
    public static final OrderType PEGGED_TO_MIDPOINT = new OrderType("PEG MID", "Pegged to Midpoint");
    public static final OrderType PEGGED_TO_STOCK = new OrderType("PEG STK", "Pegged to Stock");
    public static final OrderType VOLATILITY = new OrderType("VOL", "Volatility");

    /** A price-capped order is a volatility order: its cap is its price line. */
    public static final OrderType PRICE_CAPPED = VOLATILITY;
    /** The type whose offset is given in ticks. */
    public static final OrderType TICK_TYPE = RELATIVE;

    public static final OrderType NONE = new OrderType("NONE", "None");
    public static final OrderType EMPTY = new OrderType("", "");
    public static final OrderType DEFAULT = new OrderType("DEFAULT", "Default");
    public static final OrderType FALLBACK = new OrderType("FALLBACK", "Fallback");

    private final String m_name;
    private final String m_displayName;

    private OrderType(String name, String displayName) {
        m_name = name;
        m_displayName = displayName;
        BY_NAME.put(name, this);
    }

    /** The server code. */
    public String getName() {
        return m_name;
    }

    public String getCode() {
        return m_name;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public boolean isTrailing() {
        return this == TRAILING || this == TRAILING_LIMIT;
    }

    /** The type of a server code (case and surrounding blanks ignored); null when unknown. */
    public static OrderType fromName(String name) {
        return name == null ? null : BY_NAME.get(name.trim().toUpperCase());
    }

    /** The type of a server code; NONE when unknown. */
    public static OrderType fromCode(String code) {
        OrderType t = fromName(code);
        return t != null ? t : NONE;
    }

    /** A real order type: not null and none of NONE, EMPTY, DEFAULT, FALLBACK. */
    public static boolean isKnown(OrderType type) {
        return type != null && type != NONE && type != EMPTY && type != DEFAULT && type != FALLBACK;
    }

    public static boolean isEmpty(OrderType type) {
        return type == null || type == EMPTY || type == NONE;
    }

    public static boolean isStopLimitType(OrderType type) {
        return type == STOP_LIMIT || type == LIMIT_IF_TOUCHED;
    }

    public static boolean isTrailingLimitType(OrderType type) {
        return type == TRAILING_LIMIT;
    }

    public static boolean isPeggedToStockType(OrderType type) {
        return type == PEGGED_TO_STOCK;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
