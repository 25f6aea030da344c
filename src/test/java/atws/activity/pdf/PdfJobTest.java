/*
 * Runs the probability lab's build end to end against a stub brokerage server that setUp starts
 * and tearDown ends for each test. The test turns the lab's setting on and runs the app's start
 * again, then goes through the launcher and the startup screen into the lab's screen and logs in.
 * The send helper types a strategy and taps send, and text reads a view's text for the assertions.
 * Each wait passes the current status text as its message, so a failure shows what the screen last
 * said.
 */
package atws.activity.pdf;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.Control;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.persistent.PersistentSettings;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class PdfJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        // Turns the lab build off before the server ends, so a later test does not start with it
        // still on.
        Control.setPdfBuild(false);
        LoginSteps.end(server);
    }

    private static void send(PdfContractActivity screen, String strategy) {
        ((TextView) screen.findViewById(R.id.pdf_strategy)).setText(strategy);
        // The strategy must be in the field before the click, because the click sends whatever the
        // field holds.
        screen.findViewById(R.id.pdf_send).performClick();
        // Lets the send's posted work run before the caller starts waiting on the status.
        LoginSteps.idle();
    }

    private static String text(PdfContractActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The probability lab's build (its setting): the launcher's Trade leads to its screen, where alice logs in and
     * stays; a strategy she sends comes back as the contract, quote, order, position, account and status updates.
     */
    @Test public void theStrategyCommandsUpdatesReachTheScreen() {
        PersistentSettings.instance.putBoolean("PDF_BUILD", true);
        // Must come after the setting is put, so this start reads PDF_BUILD as true.
        TwsApp.instance().onCreate(); // the app's next start
        StartupActivity startup = LoginSteps.next(Robolectric.buildActivity(LauncherActivity.class).setup().get(), StartupActivity.class);
        startup.findViewById(R.id.tradeButton).performClick();
        LoginSteps.idle();
        PdfContractActivity screen = LoginSteps.next(startup, PdfContractActivity.class);
        LoginSteps.submit(screen, "alice", "alice123");
        assertTrue("not logged in", LoginSteps.waitFor(() -> Control.getInstance().isLoggedIn()));

        send(screen, "BUY 1 ALPHA MAR 20 '26 100 Call");
        assertTrue(text(screen, R.id.pdf_status), LoginSteps.waitFor(() -> text(screen, R.id.pdf_status).equals("strategy calculated")));
        String updates = text(screen, R.id.pdf_updates);
        assertTrue(updates, updates.contains("ALPHA stock: 20260320*"));
        assertTrue(updates, updates.contains("ALPHA 100.00"));
        assertTrue(updates, updates.contains("BUY 1 ALPHA MAR 20 '26 100 Call @ 5.1 x1: P(profit) "));
        assertTrue(updates, updates.contains("margin 510.0"));
        // the account's net liquidation: its cash and positions (as the Account screen has it)
        assertTrue(updates, updates.contains("ALPHA position 0\nU1000001 equity 47709.97,"));
        // The updates close with the calculated status, so every update above arrived before it.
        assertTrue(updates, updates.endsWith("calculated"));

        // NOSUCH is not a symbol the server knows, so the status should start with "invalid
        // strategy" rather than report a calculation.
        send(screen, "BUY 1 NOSUCH");
        assertTrue(text(screen, R.id.pdf_status), LoginSteps.waitFor(() -> text(screen, R.id.pdf_status).startsWith("invalid strategy")));
    }
}
