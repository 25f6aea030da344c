package atws.activity.calendar;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import atws.activity.webdrv.section.CexRequest;
import atws.activity.webdrv.section.GuiSectionWebApp;
import atws.shared.persistent.PersistentAccess;
import webapp.WebAppComponentType;
import webapp.WebAppHandshakePayload;

/**
 * The calendar section's web app (calendar.html): the events of the contract its handshake names (CEX). The page's
 * "export_to_calendar" (an event's start and end dates, "yyyyMMdd", and its id) goes to the screen's
 * CalendarExportHost.
 */
public class CalendarSubscription extends GuiSectionWebApp {

    public CalendarSubscription() {
        super(PersistentAccess.CALENDAR.id());
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        return new CexRequest("1", getTitle()) {
        };
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.CALENDAR;
    }

    @Override
    protected String getSubscriptionName() {
        return "calendar.html";
    }

    @Override
    protected String extractAction(JSONObject data, String action) throws JSONException {
        Activity activity = getActivity();
        if ("export_to_calendar".equals(action) && activity instanceof CalendarExportHost) {
            JSONObject event = data.getJSONObject("data");
            activity.runOnUiThread(() -> ((CalendarExportHost) activity).exportToCalendar(event.optString("startDate"),
                    event.optString("endDate"), event.optLong("eventId")));
            return null;
        }
        return super.extractAction(data, action);
    }
}
