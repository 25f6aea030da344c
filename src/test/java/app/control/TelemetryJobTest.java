package app.control;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import atws.activity.config.ConfigurationActivity;
import atws.ui.TwsBottomSheetDialogFragment;
import messages.BaseMessage;
import messages.MessageConstants;
import messages.fields.FieldKeys;

/** Screen and dialog events and the login's check points go out as "mt"; the acknowledgement is read. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryJobTest {
    private StandInSession s;

    @Before public void setUp() throws Exception {
        s = new StandInSession();
    }

    @After public void tearDown() {
        s.stop();
    }

    /** The events the server got, as "action context" ("open 1:Name", "close 1", ...), from the first of the action. */
    private static List<String> events(List<String> payloads, String fromAction) {
        List<String> res = new ArrayList<>();
        for (String p : payloads) {
            JSONObject j = json(p);
            // Entries before the first event of fromAction are skipped, because res stays empty
            // until then. Payloads without an "a" field are never listed. Example: close 0, then
            // open 1:X, then close 1 gives "open 1:X", "close 1".
            if (j.has("a") && (!res.isEmpty() || fromAction.equals(j.optString("a")))) {
                res.add(j.optString("a") + " " + j.optString("c"));
            }
        }
        return res;
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            // A payload that is not JSON fails the test and shows its text.
            throw new AssertionError(text, e);
        }
    }

    @Test public void screenAndDialogEventsAndLoginCheckPointsAreSent() throws Exception {
        s.login();
        List<String> got = s.server.state().telemetry();
        StandInSession.waitFor("the login's check points", () -> got.toString().contains("\"login_type\":\"password\""));

        ActivityController<ConfigurationActivity> screen = s.open(ConfigurationActivity.class);
        TwsBottomSheetDialogFragment sheet = new TwsBottomSheetDialogFragment();
        sheet.show(screen.get().getSupportFragmentManager(), "sheet");
        StandInSession.waitFor("the dialog", () -> sheet.isResumed());
        sheet.dismiss();
        StandInSession.waitFor("the dialog to close", () -> !sheet.isAdded());
        screen.pause();
        // Pausing the screen produces its close event. The asserts below expect the screen's open,
        // the sheet's open, the sheet's close, then the screen's close.
        StandInSession.waitFor("four events", () -> events(got, "open").size() >= 4);

        List<String> events = events(got, "open");
        assertTrue(events.toString(), events.get(0).matches("open \\d+:ConfigurationActivity"));
        assertTrue(events.toString(), events.get(1).matches("open \\d+:TwsBottomSheetDialogFragment"));
        // replaceAll keeps the number before the colon, so "open 7:TwsBottomSheetDialogFragment"
        // gives 7. Each close must therefore carry the id of its own open, and the closes come in
        // reverse order.
        assertEquals("close " + events.get(1).replaceAll("\\D+(\\d+):.*", "$1"), events.get(2));
        assertEquals("close " + events.get(0).replaceAll("\\D+(\\d+):.*", "$1"), events.get(3));
        assertFalse("every event acknowledged", got.toString().contains("\"a\":\"error\""));
    }

    @Test public void refusedAcknowledgementIsReportedOnceAndNothingGoesOutWithoutTheFeature() throws Exception {
        final List<String> got = new CopyOnWriteArrayList<>();
        s.server.setHandler(MessageConstants.TELEMETRY, (session, request) -> {
            got.add(FieldKeys.JSON_PAYLOAD.get(request));
            BaseMessage reply = new BaseMessage(MessageConstants.TELEMETRY);
            reply.add(FieldKeys.TELEMETRY_RESULT.create("{\"ok\":0}"));
            session.reply(request, reply);
        });
        s.login();
        ActivityController<ConfigurationActivity> screen = s.open(ConfigurationActivity.class);
        screen.pause();
        StandInSession.waitFor("the error event", () -> got.toString().contains("\"a\":\"error\""));
        // The ping's answer makes sure that any further error event set off by the refusals has
        // reached the handler before counting.
        StandInSession.roundTrip();
        int errors = 0;
        for (String p : got) {
            errors += "error".equals(json(p).optString("a")) ? 1 : 0;
        }
        assertEquals("one error event per session", 1, errors);
        assertTrue(got.toString().contains("server Not OK"));

        // A features value of 0 sets no bits, which turns mobile telemetry off.
        s.server.pushFeatures("0");
        StandInSession.roundTrip();
        int sent = got.size();
        screen.resume().pause();
        // Leaves time for any event that the resume and pause would send before the ping's answer
        // is awaited.
        Thread.sleep(300);
        StandInSession.roundTrip();
        assertEquals("mobile telemetry not allowed: dropped", sent, got.size());
    }
}
