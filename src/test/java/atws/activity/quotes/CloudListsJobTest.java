package atws.activity.quotes;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class CloudListsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void theUsersListsComeFromTheCloudAndChangesGoThere() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = NavSteps.mainScreen();
        assertEquals(Arrays.asList("Tech", "Energy", "Top Movers"), QuoteSteps.tabs(main));
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));

        // a rename and a new page are saved in the cloud when the user leaves the screen
        QuoteSteps.menu(main, main.getString(R.string.RENAME_WATCHLIST));
        QuoteSteps.enter("Tech Giants");
        QuoteSteps.tapTab(main, main.getString(R.string.NEW_WATCHLIST_CAPTION));
        QuoteSteps.enter("Metals");
        assertEquals(Arrays.asList("Tech Giants", "Energy", "Top Movers", "Metals"), QuoteSteps.tabs(main));
        LoginSteps.toBackground();
        assertTrue(QuoteSteps.waitFor(() -> cloud.list("alice", "Metals") != null));
        assertEquals("1", cloud.list("alice", "Tech Giants").id);
        LoginSteps.toForeground(main);

        // a read-only list can't be renamed, but copied
        QuoteSteps.openTab(main, "Top Movers");
        QuoteSteps.menu(main, main.getString(R.string.COPY_PAGE));
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Top Movers (Copy)")));
        LoginSteps.toBackground();
        assertTrue(QuoteSteps.waitFor(() -> cloud.list("alice", "Top Movers (Copy)") != null));
        assertEquals(Arrays.asList("1002@SMART", "1004@SMART"), cloud.list("alice", "Top Movers (Copy)").rows);
        assertFalse(cloud.list("alice", "Top Movers (Copy)").readOnly);
    }
}
