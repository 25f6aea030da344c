/*
 * Turns long values, scaled by a divisor, into short axis label text. Each LabelFormatter constant
 * wraps one static formatting method. selectFormatter and selectLargeFormatter pick a constant
 * from the size of value / divisor, but return a supplied PriceFormatter whenever the value is
 * below their thousands range. format combines selectLargeFormatter with sign handling.
 */
package app.chart;

import app.control.PriceFormatter;

public class LabelFormats {

    public static final LabelFormatter FORMAT_DECIMAL_4 = new LabelFormatter() {

        @Override
        public String format(long value, long divisor) {
            return formatDecimal4(value, divisor);
        }
    };

    public static final LabelFormatter FORMAT_DECIMAL_3 = new LabelFormatter() {
        @Override
        public String format(long value, long divisor) {
            return formatDecimal3(value, divisor);
        }
    };
    public static final LabelFormatter FORMAT_DECIMAL_2 = new LabelFormatter() {
        @Override
        public String format(long value, long divisor) {
            return formatDecimal2(value, divisor);
        }
    };

    public static final LabelFormatter FORMAT_WHOLE = new LabelFormatter() {
        @Override
        public String format(long value, long divisor) {
            return formatWhole(value, divisor);
        }
    };

    public static final LabelFormatter FORMAT_THOUSANDS = new LabelFormatter() {
        @Override
        public String format(long value, long divisor) {
            return formatThousands(value, divisor);
        }
    };

    public static final LabelFormatter FORMAT_MILLIONS = new LabelFormatter() {
        @Override
        public String format(long value, long divisor) {
            return formatMillions(value, divisor);
        }
    };

    public static final LabelFormatter FORMAT_BILLIONS = new LabelFormatter() {
        @Override
        public String format(long value, long divisor) {
            return formatBillions(value, divisor);
        }
    };

    public static final LabelFormatter FORMAT_TRILLIONS = new LabelFormatter() {
        @Override
        public String format(long value, long divisor) {
            return formatTrillions(value, divisor);
        }
    };

    /**
     * Example: value 2,500,000,000 with divisor 1 gives v = 2.5e9, which picks FORMAT_BILLIONS and
     * formats as "2B". Value 500 with divisor 100 gives 5 and, without a fallback, FORMAT_WHOLE.
     */
    public static LabelFormatter selectFormatter(long value, long divisor, PriceFormatter fallback) {
        double v = value / (double) divisor;
        if (v > 1E12) {
            return FORMAT_TRILLIONS;
        } else if (v >= 1E9) {
            return FORMAT_BILLIONS;
        } else if (v >= 1E6) {
            return FORMAT_MILLIONS;
        } else if (v >= 1E3) {
            return FORMAT_THOUSANDS;
        } else if (fallback != null) {
            return fallback;
        } else if (v <= 0.01 && divisor >= 10000) {
            return FORMAT_DECIMAL_4;
        } else if (v <= 0.1 && divisor >= 1000) {
            return FORMAT_DECIMAL_3;
        } else if (v <= 1) {
            return FORMAT_DECIMAL_2;
        } else {
            return FORMAT_WHOLE;
        }
    }

    /**
     * Follows the same order of checks as selectFormatter but with higher thresholds and strict
     * comparisons, so values up to 100,000 are not abbreviated. For example, 250,000 with scale 1
     * gives "250K", while 50,000 with no decimal formatter gives "50000".
     */
    public static LabelFormatter selectLargeFormatter(long value, long scale, PriceFormatter decimalFormatter) {
        double v = value / (double) scale;
        if (v > 1E13) {
            return FORMAT_TRILLIONS;
        } else if (v > 1E10) {
            return FORMAT_BILLIONS;
        } else if (v > 1E7) {
            return FORMAT_MILLIONS;
        } else if (v > 100000) {
            return FORMAT_THOUSANDS;
        } else if (decimalFormatter != null) {
            return decimalFormatter;
        } else if (v < 100 && scale >= 1000) {
            return FORMAT_DECIMAL_3;
        } else if (v < 1000) {
            return FORMAT_DECIMAL_2;
        } else {
            return FORMAT_WHOLE;
        }
    }

    public static String formatTrillions(long value, long divisor) {
        final long trillions = value / divisor / 1000000000000L;
        return String.valueOf(trillions) + "T";
    }

    public static String formatBillions(long value, long divisor) {
        final long billions = value / divisor / 1000000000L;
        return String.valueOf(billions) + "B";
    }

    public static String formatMillions(long value, long divisor) {
        // Both divisions truncate, so 1,999,999 with divisor 1 gives "1M".
        final long millions = value / divisor / 1000000L;
        return String.valueOf(millions) + "M";
    }

    public static String formatThousands(long value, long divisor) {
        final long thousands = value / divisor / 1000L;
        return String.valueOf(thousands) + "K";
    }

    public static String formatWhole(long value, long divisor) {
        return Long.toString(value / divisor);
    }

    public static String formatDecimal2(long value, long divisor) {
        return formatFixed(2, 100, value, divisor);
    }

    public static String formatDecimal3(long value, long divisor) {
        return formatFixed(3, 1000, value, divisor);
    }

    public static String formatDecimal4(long value, long divisor) {
        return formatFixed(4, 10000, value, divisor);
    }

    /**
     * The whole part comes from long division. The fraction comes from a float product that is
     * truncated, taken modulo scale, then left-padded with zeros to precision digits. Example:
     * value 1, divisor 16, precision 2 gives whole part 0, and 0.0625 * 100 = 6.25 truncates to 6,
     * padded to "0.06".
     */
    private static String formatFixed(int precision, int scale, long value, long divisor) {
        long v = Math.abs(value);
        StringBuilder builder = new StringBuilder();
        // The sign is written separately because the digits come from the absolute value, so -1
        // with divisor 16 gives "-0.06" and the sign is not lost when the whole part is 0.
        if (value < 0) {
            builder.append('-');
        }
        builder.append(v / divisor);
        builder.append('.');
        String frac = Long.toString((long) ((1f * v / divisor) * scale) % scale);
        int n = precision - frac.length();
        for (int i = 0; i < n; i++) {
            builder.append('0');
        }
        builder.append(frac);
        return builder.toString();
    }

    /**
     * The formatters receive the absolute value and the sign is prefixed here, so thresholds and
     * K/M/B/T abbreviations work the same way for negative values; for example -250,000 with
     * divisor 1 gives "-250K".
     */
    public static String format(long value, long divisor, PriceFormatter decimalFormatter) {
        if (value < 0) {
            long abs = Math.abs(value);
            return "-" + selectLargeFormatter(abs, divisor, decimalFormatter).format(abs, divisor);
        } else {
            return selectLargeFormatter(value, divisor, decimalFormatter).format(value, divisor);
        }
    }
}
