package atws.activity.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import utils.AppLog;

/**
 * Adds a calendar event (its start and end dates as "yyyyMMdd") to the device's calendar: the
 * calendar app opens with the event filled in.
 */
public final class CalendarExporter {
    private CalendarExporter() {
    }

    public static void export(String startDate, String endDate, long eventId, Activity activity) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, format.parse(startDate).getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, format.parse(endDate).getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_ID, eventId);
            activity.startActivity(intent);
        } catch (ParseException | ActivityNotFoundException e) {
            AppLog.error("Calendar event " + eventId + " not exported", e);
        }
    }
}
