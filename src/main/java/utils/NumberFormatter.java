package utils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Parses and formats numbers for a locale (a tag such as "en_US" or "de-DE"). One instance is shared;
 * the app installs its own with setInstance().
 */
public class NumberFormatter {
    private static NumberFormatter s_instance = new NumberFormatter();

    public static NumberFormatter instance() {
        return s_instance;
    }

    public static void setInstance(NumberFormatter formatter) {
        s_instance = formatter;
    }

    public static double parse(String locale, String text) throws ParseException {
        return s_instance.parse2(locale, text);
    }

    public static String format(String locale, double value) {
        return s_instance.format2(locale, value);
    }

    protected static Locale toLocale(String locale) {
        return locale == null ? Locale.US : Locale.forLanguageTag(locale.replace('_', '-'));
    }

    public double parse2(String locale, String text) throws ParseException {
        return NumberFormat.getNumberInstance(toLocale(locale)).parse(text).doubleValue();
    }

    public String format2(String locale, double value) {
        return NumberFormat.getNumberInstance(toLocale(locale)).format(value);
    }
}
