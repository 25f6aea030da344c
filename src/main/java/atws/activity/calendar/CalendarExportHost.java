package atws.activity.calendar;

/**
 * A screen whose calendar events can be added to the device's calendar.
 */
public interface CalendarExportHost {
    void exportToCalendar(String startDate, String endDate, long eventId);
}
