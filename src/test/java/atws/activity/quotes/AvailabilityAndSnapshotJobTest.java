package atws.activity.quotes;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.control.StandInSession;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.app.AppInstance;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AvailabilityAndSnapshotJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void delayedDataIsAskedForOnceAndASnapshotShowsItsTime() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        // The expected wording for GAMMA: the leading space is part of the argument formatted into
        // the resource, and showing needs this exact text.
        String question = main.getString(R.string.DATA_AVAILABILITY_STR, " GAMMA");

        // GAMMA's data is delayed: the screen asks; Yes is kept
        QuoteSteps.openTab(main, "Energy");
        assertTrue(QuoteSteps.waitFor(() -> showing(question) != null));
        ((AlertDialog) showing(question)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginSteps.idle();
        assertNull(showing(question));
        assertTrue(AppInstance.instance().hasDataAvailability("delayed", "SMART"));
        // The count is taken after Yes. The wait needs at least two more "ma:" requests: with 3
        // before, it needs 5 or more, so the app has asked again without asking the user.
        int asked = asked();
        QuoteSteps.openTab(main, "Tech");
        QuoteSteps.openTab(main, "Energy");
        assertTrue(QuoteSteps.waitFor(() -> asked() > asked + 1));
        StandInSession.roundTrip();
        assertNull(showing(question));

        // EUR.USD's quotes come as snapshots: its row shows the snapshot with its time
        assertTrue(QuoteSteps.waitForCell(main, "EUR.USD", "1.0900"));
        QuoteSteps.tapRow(main, "EUR.USD");
        Dialog snapshot = ShadowDialog.getLatestDialog();
        assertTrue(QuoteSteps.waitFor(() -> text(snapshot, R.id.timestamp).startsWith("As of ")));
        // The time is checked only for its shape, two digits each for hours, minutes and seconds,
        // because its value depends on the clock.
        assertTrue(text(snapshot, R.id.timestamp).matches("As of \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("100 x 1.0800", text(snapshot, R.id.bidSizeXPrice));
        assertEquals("1.0900 x 100", text(snapshot, R.id.askPriceXSize));
        assertEquals("EUR.USD", text(snapshot, R.id.symbol));
        // its other fields show the stand-in's values under their labels, its prices as alice is quoted them
        BrokerageState.Contract pair = server.state().contract("2001@IDEALPRO");
        java.util.function.IntFunction<String> held = field -> server.state().quoted(pair, field, "alice");
        assertEquals("Volume " + held.apply(9) + " Avg Vol " + held.apply(55), row(snapshot, R.id.additional_md0));
        assertEquals("High " + held.apply(10) + " 52W High " + held.apply(56), row(snapshot, R.id.additional_md1));
        assertEquals("Low " + held.apply(11) + " 52W Low " + held.apply(57), row(snapshot, R.id.additional_md2));
    }

    /** How often the app asked the stand-in which market data is available. */
    private int asked() {
        // Counts the recorded messages that equal "ma:" exactly; a longer message starting with it
        // would not count.
        return java.util.Collections.frequency(WatchlistHandler.of(server).received(), "ma:");
    }

    /** A row of the snapshot's other fields: its labels and values, in order. */
    private static String row(Dialog d, int id) {
        android.view.View row = d.findViewById(id);
        // Joins the start label, start value, end label and end value with single spaces, so a row
        // reads like "Volume v Avg Vol w".
        return String.join(" ", text(row, R.id.start_label), text(row, R.id.start_value), text(row, R.id.end_label), text(row, R.id.end_value));
    }

    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Dialog is not a View, so this overload searches the dialog's window by id.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The showing dialog with this message, or null. */
    private static Dialog showing(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown, when the latest one is dismissed, or when its view
        // tree lacks the message; an older dialog still showing underneath is never found.
        return d != null && d.isShowing() && QuoteSteps.find(d.getWindow().getDecorView(), message) != null ? d : null;
    }
}
