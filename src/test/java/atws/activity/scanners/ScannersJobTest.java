/*
 * Checks the scanners screen against a local brokerage server: the drawer opens the scanner list,
 * the first scanner's results list every stock with the top gainer first, and its quotes keep
 * updating after the screen pauses and resumes. Result rows are read by asking the list's adapter
 * to build each row view and collecting its texts.
 */
package atws.activity.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ScannersJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void listShowsTheServersScannersAndOneOpensWithItsQuotes() throws Exception {
        // GAMMA is up 10%, ALPHA 1.5%, BETA down 2%
        server.state().contract("1003@SMART").setPrices(27.45, 27.55, 27.50, 25.00);
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Scanners");
        ScannersListActivity scanners = (ScannersListActivity) NavSteps.opened(main);
        ListView list = scanners.findViewById(R.id.list_view);
        // The list is filled from the server, so its count is polled.
        assertTrue(LoginSteps.waitFor(() -> list.getAdapter().getCount() == 3));
        assertEquals("Top % Gainers", list.getAdapter().getItem(0));
        assertEquals("Most Active", list.getAdapter().getItem(2));

        list.performItemClick(null, 0, 0);
        ScannerActivity results = LoginSteps.next(scanners, ScannerActivity.class);
        ListView rows = results.findViewById(R.id.list_view);
        // every stock the server holds, the biggest gainer first, the loser last
        long stocks = server.state().contracts().stream().filter(c -> "STK".equals(c.values.get(20))).count();
        // Both the count and the top row's quote are awaited, since the rows can be listed before
        // their prices arrive.
        assertTrue(LoginSteps.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == stocks
                && texts(rows.getAdapter(), rows, 0).contains("27.50 2.50")));
        assertEquals("[GAMMA, 27.50 2.50]", texts(rows.getAdapter(), rows, 0).toString());
        // The last position, one less than the count, holds the falling stock.
        assertEquals("BETA", texts(rows.getAdapter(), rows, (int) stocks - 1).get(0));

        // the user leaves the results for a moment and comes back: their quotes still update
        LoginSteps.pauseAndResume(results);
        // A new last of 28.00 against the same 25.00 gives 3.00, which the top row must show.
        WatchlistHandler.of(server).setQuote("1003@SMART", 27.95, 28.05, 28.00);
        assertTrue(LoginSteps.waitFor(() -> texts(rows.getAdapter(), rows, 0).contains("28.00 3.00")));
    }

    private static List<String> texts(ListAdapter adapter, ListView list, int position) {
        // A null convert view makes the adapter build a new row, so its texts come from the
        // adapter's current data and not from a recycled child on screen.
        View row = adapter.getView(position, null, list);
        return new ArrayList<>(SearchSteps.texts(row));
    }
}
