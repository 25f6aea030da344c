package atws.activity.calendar;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

/**
 * The calendar part of a screen (its contract's events, shown by the calendar web app in the
 * screen's calendar view): which contract, and whether the part shows.
 */
public class CalendarController extends BaseSubscription<Activity> {
    private final boolean m_events;
    private String m_conidExchange;
    private boolean m_visible;

    public CalendarController(SubscriptionKey key, boolean events) {
        super(key);
        m_events = events;
    }

    public void setConidExchange(String conidExchange) {
        m_conidExchange = conidExchange;
    }

    public String getConidExchange() {
        return m_conidExchange;
    }

    public void setVisible(boolean visible) {
        m_visible = visible;
    }

    public boolean isVisible() {
        return m_visible;
    }

    /** The contract's events are shown (not only the market's). */
    public boolean showsEvents() {
        return m_events;
    }
}
