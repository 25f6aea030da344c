package app.control;

import utils.AppLog;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The price rule of a contract: how many decimals its prices have (or, for a fractional rule, the
 * denominator of its fractions, e.g. 32 for "101 5/32") and whether they may be negative. It formats
 * prices and parses what the user types into OffsetValues.
 */
public class PriceFormatter implements app.chart.LabelFormatter {
    public static final double ZERO = 0.0;
    /** An empty price field. */
    public static final double NO_VALUE = Double.MAX_VALUE;
    /** How an unlimited (empty) price shows: blank, so that it reads back as NO_VALUE. */
    public static final String UNLIMITED_TEXT = "";
    /** A price that could not be read. */
    public static final double INVALID_PRICE = Double.NaN;

    private static final PriceFormatter DEFAULT = new PriceFormatter(2, 0, true);

    private final int m_decimals;
    private final int m_denominator;
    private final boolean m_negativeAllowed;
    private boolean m_option;
    private boolean m_rounded = true;

    public PriceFormatter(int decimals, int denominator, boolean negativeAllowed) {
        m_decimals = decimals;
        m_denominator = denominator;
        m_negativeAllowed = negativeAllowed;
    }

    public static PriceFormatter getDefault() {
        return DEFAULT;
    }

    /**
     * A rule of a precision; a format "fraction" makes it fractional with 2^precision as the
     * denominator.
     */
    public static PriceFormatter create(int precision, String priceFormat) {
        return "fraction".equalsIgnoreCase(priceFormat) ? new PriceFormatter(0, 1 << precision, true) : new PriceFormatter(precision, 0, true);
    }

    /** A rule like this one (its own rounding setting). */
    public static PriceFormatter copyOf(PriceFormatter rule) {
        PriceFormatter copy = new PriceFormatter(rule.m_decimals, rule.m_denominator, rule.m_negativeAllowed);
        copy.m_option = rule.m_option;
        return copy;
    }

    /** With false, format writes a price with as many decimals as it has (at least the rule's). */
    public void setRounded(boolean rounded) {
        m_rounded = rounded;
    }

    /** The parts of one a price is counted in: the denominator of a fractional rule, else 10^decimals. */
    public int getDivisor() {
        return isFractional() ? m_denominator : (int) Math.pow(10, m_decimals);
    }

    /** A chart's value (the price times scale) as this rule writes prices. */
    @Override
    public String format(long value, long scale) {
        return format(value / (double) scale).toString();
    }

    public int getMaxDigits() {
        return m_decimals;
    }

    public int getMinDigits() {
        return m_decimals;
    }

    public void setOption(boolean option) {
        m_option = option;
    }

    public boolean isFractional() {
        return m_denominator > 0;
    }

    public boolean isIntegerFormat() {
        return m_decimals == 0 && !isFractional();
    }

    public boolean isNegativeAllowed() {
        return m_negativeAllowed;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isZero(Double value) {
        return value != null && value == 0.0;
    }

    public static boolean isUnlimited(Double value) {
        return value != null && (value == NO_VALUE || value.isInfinite());
    }

    public static boolean isMissingPrice(double price) {
        return price == NO_VALUE;
    }

    public static boolean isInvalidPrice(double price) {
        return Double.isNaN(price) || Double.isInfinite(price);
    }

    public static boolean isValidPrice(Double price) {
        return price != null && !isMissingPrice(price) && !isInvalidPrice(price);
    }

    public CharSequence format(double value) {
        if (isFractional()) {
            double abs = Math.abs(value);
            long whole = (long) Math.floor(abs);
            long numerator = Math.round((abs - whole) * m_denominator);
            if (numerator == m_denominator) {
                whole++;
                numerator = 0;
            }
            String text = numerator == 0 ? Long.toString(whole) : whole + " " + numerator + "/" + m_denominator;
            return value < 0 ? "-" + text : text;
        }
        BigDecimal v = BigDecimal.valueOf(value);
        return (m_rounded || v.scale() <= m_decimals ? v.setScale(m_decimals, RoundingMode.HALF_UP) : v).toPlainString();
    }

    public OffsetValue toOffset(double value) {
        if (isInvalidPrice(value) || isMissingPrice(value)) {
            return null;
        }
        String text = format(Math.abs(value)).toString();
        return new OffsetValue(value < 0 ? -1 : 0, text, "", value);
    }

    /** A price in the smallest steps the rule writes (1/denominator, else a unit of the last decimal): 1.25 is 125 at 2 decimals. */
    public OffsetValue toTicks(double price) {
        double ticks = isFractional() ? price * m_denominator : price * Math.pow(10, m_decimals);
        return new OffsetValue(ticks < 0 ? -1 : 0, Long.toString(Math.round(Math.abs(ticks))), "", Math.rint(ticks));
    }

    public OffsetValue toOffset(Double value) {
        return value == null ? null : toOffset(value.doubleValue());
    }

    public OffsetValue parse(String text) {
        return parse(text, false);
    }

    /**
     * Reads "+1.25", "-3", "101 5/32" or, when lenient, text with stray spaces and a trailing
     * "%". Null for empty text; NumberFormatException for text that is no price.
     */
    public OffsetValue parse(String text, boolean lenient) {
        if (isEmpty(text)) {
            return null;
        }
        String t = text.trim();
        String suffix = "";
        if (lenient && t.endsWith("%")) {
            suffix = "%";
            t = t.substring(0, t.length() - 1).trim();
        }
        int sign = 0;
        if (t.startsWith("+") || t.startsWith("-")) {
            sign = t.charAt(0) == '-' ? -1 : 1;
            t = t.substring(1).trim();
        }
        if (sign < 0 && !m_negativeAllowed && !lenient) {
            throw new NumberFormatException("negative price not allowed: " + text);
        }
        double abs;
        int slash = t.indexOf('/');
        if (slash > 0) {
            int space = t.indexOf(' ');
            double whole = space > 0 ? Double.parseDouble(t.substring(0, space)) : 0;
            String fraction = space > 0 ? t.substring(space + 1).trim() : t;
            int s = fraction.indexOf('/');
            abs = whole + Double.parseDouble(fraction.substring(0, s)) / Double.parseDouble(fraction.substring(s + 1));
        } else {
            abs = Double.parseDouble(t);
        }
        return new OffsetValue(sign, t, suffix, sign < 0 ? -abs : abs);
    }

    /** The price a text gives, or null when it is empty or no price. */
    public Double toDouble(String text) {
        OffsetValue v = lookupOffset(text);
        return v == null ? null : v.getValue();
    }

    public OffsetValue parseOffset(String text) {
        OffsetValue v = parse(text, true);
        return v != null ? v : new OffsetValue(0, "0", "", ZERO);
    }

    /** The value of a typed price, or null when it cannot be read. */
    public OffsetValue lookupOffset(String text) {
        try {
            return parse(text, true);
        } catch (NumberFormatException e) {
            AppLog.debug("PriceFormatter: not a price: " + text);
            return null;
        }
    }

    public OffsetValue parseIncrement(String text) {
        return parseOffset(text);
    }

    @Override
    public String toString() {
        return isFractional() ? "1/" + m_denominator : m_decimals + " decimals";
    }
}
