package atws.shared.activity.order;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import atws.shared.R;
import atws.shared.activity.alerts.OrderDateFormats;
import atws.shared.resources.ResourceStrings;

/**
 * How the order time fields write a time, and how a date and a time typed there are read back.
 */
public final class DateTimeFormats {
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private DateTimeFormats() {
    }

    /** "date|time" into its two parts (an empty time when there is none). */
    public static String[] splitDateTime(String dateTime) {
        int i = dateTime.indexOf('|');
        return i < 0 ? new String[]{dateTime, ""} : new String[]{dateTime.substring(0, i), dateTime.substring(i + 1)};
    }

    /** The moment a date field ("Today" or a date) and a time field give, or null when they give none. */
    public static Calendar parseDateTime(String dateText, String timeText) {
        try {
            Date day = ResourceStrings.getString(R.string.TODAY).equals(dateText) ? new Date() : OrderDateFormats.dateFormat.parse(dateText);
            Date time = timeFormat.parse(timeText);
            Calendar c = Calendar.getInstance();
            c.setTime(day);
            Calendar t = Calendar.getInstance();
            t.setTime(time);
            c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
            c.set(Calendar.SECOND, t.get(Calendar.SECOND));
            c.set(Calendar.MILLISECOND, 0);
            return c;
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }
}
