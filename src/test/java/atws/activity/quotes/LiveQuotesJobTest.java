package atws.activity.quotes;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class LiveQuotesJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void pageShowsLiveQuotesAndEachTabItsOwnPage() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        assertTrue(QuoteSteps.row(main, "ALPHA").containsAll(java.util.Arrays.asList("100.05", "100.00")));
        assertTrue(QuoteSteps.waitForCell(main, "BETA", "49.98"));

        // the server's quote changes: the page shows the new one
        WatchlistHandler.of(server).setQuote("1001@SMART", 101.10, 101.20, 101.15);
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", "101.10"));
        assertTrue(QuoteSteps.row(main, "ALPHA").containsAll(java.util.Arrays.asList("101.20", "101.15")));

        // another tab shows its own page with its quotes
        QuoteSteps.openTab(main, "Energy");
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "EUR.USD", "1.09"));
        assertTrue(QuoteSteps.waitForCell(main, "GAMMA", "24.99"));
        assertNull(QuoteSteps.row(main, "ALPHA"));
    }
}
