package utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * The locale of the numbers that the server sends and the app shows, with the number helpers that use it.
 * Unparsable numbers read as Double.MAX_VALUE, the app's "no value".
 */
public class LocaleConfig {
    public static final Locale LOCALE = Locale.US;
    public static final Locale locale = LOCALE;

    public static DecimalFormat decimalFormat(String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(LOCALE));
    }

    /** The number format of a locale tag ("en_US", "de-DE"); the app's locale when none. */
    public static NumberFormat forLocale(String localeTag) {
        Locale l = AppLog.isEmpty(localeTag) ? LOCALE : Locale.forLanguageTag(localeTag.replace('_', '-'));
        NumberFormat f = NumberFormat.getNumberInstance(l);
        f.setMaximumFractionDigits(10);
        return f;
    }

    /** Up to 4 decimals, grouped. */
    /** A size as shown (the text as the server sent it; empty for none). */
    public static String formatSize(String size) {
        return size == null ? "" : size;
    }

    public static String format(double value) {
        return decimalFormat("#,##0.####").format(value);
    }

    /** Exactly the decimals asked for, grouped. */
    public static String format(Double value, int decimals) {
        if (value == null) {
            return null;
        }
        DecimalFormat f = decimalFormat("#,##0");
        f.setMinimumFractionDigits(decimals);
        f.setMaximumFractionDigits(decimals);
        return f.format(value);
    }

    /** An amount: two decimals, grouped. */
    public static String formatAmount(Double value) {
        return format(value, 2);
    }

    public static String formatLong(long value) {
        return decimalFormat("#,##0").format(value);
    }

    /** The number with leading zeros to the given width. */
    public static String padNumber(int value, int width) {
        StringBuilder sb = new StringBuilder(Integer.toString(Math.abs(value)));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return value < 0 ? "-" + sb : sb.toString();
    }

    /** The number in the text (grouping allowed), or Double.MAX_VALUE when there is none. */
    public static Double parseNumber(String text) {
        if (AppLog.isBlank(text)) {
            return Double.MAX_VALUE;
        }
        String s = text.trim().replace('\u2212', '-');
        ParsePosition pos = new ParsePosition(0);
        Number n = decimalFormat("#,##0.##########").parse(s, pos);
        return n == null || pos.getIndex() != s.length() ? Double.MAX_VALUE : Double.valueOf(n.doubleValue());
    }

    /** The number in the text, or null when there is none (a blank or unparsable value). */
    public static Double parseDouble(String text) {
        Double d = parseNumber(text);
        return d == Double.MAX_VALUE ? null : d;
    }
}
