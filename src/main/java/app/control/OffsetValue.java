package app.control;

/**
 * A price as written in a price field: an optional sign prefix ("+" or "-"), the digits (body), an
 * optional suffix (e.g. "%"), and its numeric value. The sign is +1 or -1 when the text carries
 * one, 0 when it is unsigned.
 */
public class OffsetValue {
    private final String m_prefix;
    private final int m_sign;
    private final String m_body;
    private final String m_suffix;
    private final double m_value;

    public OffsetValue(int sign, String body, String suffix, double value) {
        m_sign = sign;
        m_prefix = sign > 0 ? "+" : sign < 0 ? "-" : "";
        m_body = body;
        m_suffix = suffix == null ? "" : suffix;
        m_value = value;
    }

    public String getPrefix() {
        return m_prefix;
    }

    public int getSign() {
        return m_sign;
    }

    public String getBody() {
        return m_body;
    }

    public String getSuffix() {
        return m_suffix;
    }

    public double getValue() {
        return m_value;
    }

    /** The stop price an order form starts with: 1% past the price, above it for a buy, below for a sell. */
    public static boolean isValid(Double price) {
        return PriceFormatter.isValidPrice(price);
    }

    /** A price that is missing or no valid price. */
    public static boolean isInvalid(Double price) {
        return !PriceFormatter.isValidPrice(price);
    }

    public static double defaultStopPrice(char side, double price) {
        return side == 'S' ? price * 0.99 : price * 1.01;
    }

    /** The trailing amount an order form starts with: 1% of the price. */
    public static double defaultTrailingRatio(char side, double price) {
        return price * 0.01;
    }

    @Override
    public String toString() {
        return m_prefix + m_body + m_suffix;
    }
}
