/*
 * Robolectric test that opens ALPHA's contract details against a stub brokerage server and taps
 * its actions in turn: buy, sell, chart, watchlist and snapshot. It checks the screen or dialog
 * each tap opens. A server starts before each test and ends after it. The helper started takes the
 * next started activity and checks its class and contract. The helper clickable finds, depth
 * first, the view that actually takes the tap.
 */
package atws.activity.contractdetails2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.quotes.QuoteSteps;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.snapshot.SnapshotDialog;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ActionsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The screen the tap started, with the contract of its extras. */
    private static Intent started(Activity details, String screen) {
        // Each call takes the next started intent, so the checks must follow the taps in order; a
        // tap that started nothing fails with the screen's name.
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertNotNull(screen + " not started", intent);
        assertEquals(screen, intent.getComponent().getClassName());
        assertEquals("1001@SMART", ActivityExtras.fromIntent(intent).getConidExchange());
        return intent;
    }

    private static android.view.View clickable(android.view.View v) {
        if (v.hasOnClickListeners()) {
            return v;
        }
        // Children are searched in order; a view with no listener that is not a group gives null.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View found = clickable(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test public void eachActionStartsItsScreenWithTheContract() {
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        SearchSteps.waitForText(details, R.id.pricePanel, "99.95");

        details.findViewById(R.id.btn_buy).performClick();
        // The default ' ' makes a missing order side fail instead of matching.
        assertEquals('B', started(details, "atws.activity.orders.OrderEditActivity").getCharExtra("atws.act.contractdetails.orderSide", ' '));
        details.findViewById(R.id.btn_sell).performClick();
        assertEquals('S', started(details, "atws.activity.orders.OrderEditActivity").getCharExtra("atws.act.contractdetails.orderSide", ' '));

        // The chart holder may not take taps itself, so clickable finds a descendant that does.
        clickable(details.findViewById(R.id.chart_holder)).performClick(); // the chart
        started(details, "atws.chart.FullScreenChartActivity");

        // Clearing the dialogs first makes getLatestDialog return the one this tap opened.
        ShadowDialog.reset();
        details.findViewById(R.id.extra_watchlist).performClick();
        LoginSteps.idle();
        Dialog watchlist = ShadowDialog.getLatestDialog();
        assertTrue(watchlist.isShowing());
        // the user's pages that take rows; a tap adds the contract to the page, which the cloud then holds
        String pages = String.join("|", SearchSteps.texts(watchlist.getWindow().getDecorView()));
        // Joined with "|", "Tech|Energy" also checks that Energy comes straight after Tech.
        assertTrue(pages, pages.contains("Tech|Energy") && !pages.contains("Top Movers"));
        QuoteSteps.chooseItem("Energy");
        assertFalse(watchlist.isShowing());
        SearchSteps.waitForText(details, android.R.id.content, "ALPHA added to Energy");
        // The server's Energy list is polled until it holds the contract rather than read once.
        assertTrue(LoginSteps.waitFor(() -> WatchlistHandler.of(server).list("alice", "Energy").rows.contains("1001@SMART")));

        details.findViewById(R.id.extra_snapshot).performClick();
        LoginSteps.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SnapshotDialog);
    }
}
