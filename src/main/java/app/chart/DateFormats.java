package app.chart;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formats of charts, trades and logs. The server writes times in UTC as
 * "yyyyMMdd-HH:mm:ss" (also "yyyyMMdd HH:mm:ss", "yyyyMMdd", or milliseconds). DATE and TIME are
 * for one thread at a time (DateFormat is not thread safe).
 */
public final class DateFormats {
    public static final DateFormat DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final DateFormat TIME = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private static final String[] SERVER_PATTERNS = {"yyyyMMdd-HH:mm:ss", "yyyyMMdd HH:mm:ss", "yyyyMMdd"};

    private DateFormats() {
    }

    /** The date of a server time text; null when it is none of the server forms. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.matches("\\d{10,}")) {
            return new Date(Long.parseLong(t));
        }
        for (String pattern : SERVER_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(t);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** A server time text as "yyyy-MM-dd HH:mm:ss" in the calendar's time zone; the text itself when it cannot be read. */
    public static String formatTime(String text, Calendar cal) {
        Date date = parseDate(text);
        if (date == null) {
            return text;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(cal.getTimeZone());
        return f.format(date);
    }
}
