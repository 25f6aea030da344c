/*
 * Checks that two futures roll notices pushed by the stub server for user alice are shown as
 * dialogs one at a time, the second only after the first is confirmed. The first push rolls
 * 3001@CME to 3002@CME and the second rolls 3002@CME to 3003@CME, so the prompts follow one
 * contract to its next. prompt looks up the showing dialog by a text in its view tree and returns
 * null otherwise, which lets QuoteSteps.waitFor poll until the next prompt appears.
 */
package atws.activity.quotes;

import static org.junit.Assert.*;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class FuturesRollJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void pushedRollPromptsShowOneAfterTheOther() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        WatchlistHandler.of(server).pushFutureRoll("alice", "3001@CME", "3002@CME");
        WatchlistHandler.of(server).pushFutureRoll("alice", "3002@CME", "3003@CME");

        assertTrue(QuoteSteps.waitFor(() -> prompt("Roll ES MAR 20 '26") != null));
        assertNotNull(QuoteSteps.find(prompt("Roll ES MAR 20 '26").getWindow().getDecorView(),
                "ES MAR 20 '26 expires soon. Its next contract is ES JUN 18 '26."));
        // The second prompt may only appear after this confirm, so the wait below is what checks
        // the one-after-the-other order.
        prompt("Roll ES MAR 20 '26").findViewById(R.id.prompt_ok).performClick();
        assertTrue(QuoteSteps.waitFor(() -> prompt("Roll ES JUN 18 '26") != null));
        prompt("Roll ES JUN 18 '26").findViewById(R.id.prompt_ok).performClick();
        LoginSteps.idle();
        // With both prompts confirmed and the looper idled, the latest dialog is closed, so no
        // third prompt follows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The showing dialog with this title, or null. */
    private static Dialog prompt(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null covers three cases: no dialog has been shown yet, the latest one is dismissed, or
        // it shows a different title.
        return d != null && d.isShowing() && QuoteSteps.find(d.getWindow().getDecorView(), title) != null ? d : null;
    }
}
