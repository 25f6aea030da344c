/*
 * Formats Calendar times as fixed-width strings and builds file names stamped with the current
 * time. Both format methods take a caller's Calendar and overwrite its time, so it must not be
 * shared across threads. They share appendTime for the hours, minutes and seconds. The time zone
 * offset is computed once, when the class loads.
 */
package atws.shared.util;

import utils.LocaleConfig;

import java.util.Calendar;

public class TimeUtils {

    /**
     * Raw offset of the default zone at class load, in whole hours, without daylight saving.
     * Integer division drops partial hours, e.g. +5:30 gives 5.
     */
    private static final int timeZoneOffsetHours = Calendar.getInstance().getTimeZone().getRawOffset() / 3600000;

    public static int getTimeZoneOffsetHours() {
        return timeZoneOffsetHours;
    }

    /**
     * Produces HH:mm:ss:SSS, with a colon before the milliseconds, e.g. 14:05:09:007.
     */
    public static String formatTime(long time, Calendar tmpCal) {
        tmpCal.setTimeInMillis(time);

        StringBuilder sb = new StringBuilder();
        appendTime(tmpCal, sb, true);

        return sb.toString();
    }

    public static String formatCompactDateTime(long time, Calendar tmpCal) {
        tmpCal.setTimeInMillis(time);

        StringBuilder sb = new StringBuilder(20); //"YYMMDD HH:mm:ss"
        String dateStr = LocaleConfig.padNumber(tmpCal.get(Calendar.YEAR), 2);
        // Keeps only the last two characters of the padded year, e.g. "2024" yields "24".
        sb.append(dateStr, dateStr.length() > 2 ? dateStr.length() - 2 : 0, dateStr.length());
        // Calendar months count from zero, hence the +1; the same applies in buildTimestampedName.
        sb.append(LocaleConfig.padNumber(tmpCal.get(Calendar.MONTH) + 1, 2));
        sb.append(LocaleConfig.padNumber(tmpCal.get(Calendar.DAY_OF_MONTH), 2));
        sb.append(' ');

        // Adds hours, minutes and seconds without milliseconds, completing YYMMDD HH:mm:ss.
        appendTime(tmpCal, sb, false);

        return sb.toString();
    }

    private static void appendTime(Calendar tmpCal, StringBuilder sb, boolean includeMillis) {
        sb.append(LocaleConfig.padNumber(tmpCal.get(Calendar.HOUR_OF_DAY), 2));
        sb.append(':');
        sb.append(LocaleConfig.padNumber(tmpCal.get(Calendar.MINUTE), 2));
        sb.append(':');
        sb.append(LocaleConfig.padNumber(tmpCal.get(Calendar.SECOND), 2));
        if (includeMillis) {
            sb.append(':');
            sb.append(LocaleConfig.padNumber(tmpCal.get(Calendar.MILLISECOND), 3));
        }
    }

    public static String buildTimestampedName(String initial, String extension) {
        Calendar cal = Calendar.getInstance();

        // Uses the current local time, giving initial + yyyyMMddHHmmss + extension. The 14 extra
        // capacity covers those digits for a four-digit year.
        StringBuffer name = new StringBuffer(initial.length() + extension.length() + 14);
        name.append(initial).append(cal.get(Calendar.YEAR));
        name.append(LocaleConfig.padNumber(cal.get(Calendar.MONTH) + 1, 2));
        name.append(LocaleConfig.padNumber(cal.get(Calendar.DAY_OF_MONTH), 2));
        name.append(LocaleConfig.padNumber(cal.get(Calendar.HOUR_OF_DAY), 2));
        name.append(LocaleConfig.padNumber(cal.get(Calendar.MINUTE), 2));
        name.append(LocaleConfig.padNumber(cal.get(Calendar.SECOND), 2));
        name.append(extension);
        return name.toString();
    }

}
