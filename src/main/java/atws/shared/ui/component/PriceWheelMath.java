package atws.shared.ui.component;

import app.control.OffsetValue;
import app.control.PriceFormatter;

/**
 * Steps of a price by the smallest tick of its price rule, and reading of typed prices.
 */
public class PriceWheelMath {

    private PriceWheelMath() {
    }

    /**
     * The smallest step of the rule: 1/denominator for a fractional rule, else one unit of its last
     * decimal.
     */
    public static double tick(PriceFormatter rules) {
        if (rules == null) {
            return 0.01;
        }
        final String description = rules.toString();
        if (rules.isFractional() && description.startsWith("1/")) {
            return 1.0 / Integer.parseInt(description.substring(2));
        }
        final String zero = rules.format(0).toString();
        final int dot = zero.indexOf('.');
        return dot < 0 ? 1.0 : Math.pow(10, -(zero.length() - dot - 1));
    }

    /**
     * @param maxValue the value the steps are bounded by in size: a step is never larger than it,
     *                 when it is positive
     */
    public static OffsetValue stepUp(Double price, PriceFormatter rules, Double maxValue) {
        final double value = price == null ? 0 : price;
        return toOffset(rules, value + step(rules, maxValue));
    }

    public static OffsetValue stepDown(Double price, PriceFormatter rules, Double maxValue) {
        final double value = price == null ? 0 : price;
        double result = value - step(rules, maxValue);
        if (result < 0 && (rules == null || !rules.isNegativeAllowed())) {
            result = 0;
        }
        return toOffset(rules, result);
    }

    private static double step(PriceFormatter rules, Double maxValue) {
        final double tick = tick(rules);
        return maxValue != null && maxValue > 0 && maxValue < tick ? maxValue : tick;
    }

    private static OffsetValue toOffset(PriceFormatter rules, double value) {
        final PriceFormatter r = rules != null ? rules : PriceFormatter.getDefault();
        final OffsetValue offset = r.toOffset(value);
        return offset != null ? offset : new OffsetValue(0, "0", "", PriceFormatter.ZERO);
    }

    /**
     * Reads a typed price; null when it is no price. With rounding the value is rounded to the tick.
     */
    public static OffsetValue parseOffset(CharSequence text, boolean rounding, boolean zeroHidden, boolean currencyEnabled, PriceFormatter rules) {
        if (text == null || rules == null) {
            return null;
        }
        String t = text.toString().trim();
        if (currencyEnabled) {
            t = t.replaceAll("[^0-9.,+\\-/ %]", "").trim();
        }
        if (t.isEmpty()) {
            return zeroHidden ? new OffsetValue(0, "", "", PriceFormatter.ZERO) : null;
        }
        final OffsetValue offset = rules.lookupOffset(t);
        if (offset == null || !rounding) {
            return offset;
        }
        // whole ticks divided back (not multiplied by the tick), so that 0.35 stays 0.35 and not 0.35000000000000003
        return toOffset(rules, Math.round(offset.getValue() * rules.getDivisor()) / (double) rules.getDivisor());
    }
}
