package atws.activity.ccpcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuoteSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.webdrv.WebAppSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class LibrariesJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void listAddedFromTheLibraryIsAPageOfWatchlists() throws Exception {
        // the server keeps the user's scanners in the cloud too (ALLOW_CCP_SCANNERS); GAMMA is on none of alice's lists
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(65).toString());
        WatchlistHandler.of(server).list("alice", "Energy").rows.remove("1003@SMART");
        // the market trades: 500 GAMMA (a fill), DELTA ticks twice
        server.state().fill(server.state().addOrder("U2000001", "1003@SMART", 'B', 500, 25.01), 25.01);
        WatchlistHandler.of(server).setQuote("1004@SMART", 10.00, 10.04, 10.02);
        WatchlistHandler.of(server).setQuote("1004@SMART", 10.00, 10.04, 10.01);
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Tech")));
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        WatchlistLibraryWebAppActivity<?> library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebView web = WebAppSteps.webView(library);
        JSONArray items = WebAppSteps.received(web, "library").getJSONObject("data").getJSONArray("items");
        assertEquals("US Stocks", items.getJSONObject(0).getString("name"));

        // a scanner from the scanner library is a tab, each stock it finds in a row with its symbol and last price
        WebAppSteps.send(web, "{\"action\":\"add_scanner\",\"data\":{\"id\":\"most_active\",\"requestID\":\"8\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Most Active")));
        library.finish();
        LoginSteps.back(library, main);
        QuoteSteps.openTab(main, "Most Active");
        for (BrokerageState.Contract c : server.state().contracts()) {
            if ("STK".equals(c.values.get(20))) {
                assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, c.values.get(1), c.values.get(2)));
            }
        }
        // the most traded first
        assertEquals(Arrays.asList("GAMMA", "DELTA", "ALPHA", "BETA"), QuoteSteps.rows(main).stream().filter(r -> r.size() > 1 && !r.contains("Symbol"))
                .map(r -> r.get(0)).collect(Collectors.toList()));

        // a list from the library is a tab too
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebAppSteps.received(WebAppSteps.webView(library), "library"); // the user picks from the page once it shows the library
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"add_watchlist\",\"data\":{\"id\":\"lib_stk\",\"requestID\":\"7\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("US Stocks")));
        library.finish();
        LoginSteps.back(library, main);
        QuoteSteps.openTab(main, "US Stocks");
        assertTrue(QuoteSteps.waitForCell(main, "GAMMA", "24.99"));
    }

    @Test public void scannerAddedFromTheDrawersLibraryIsATabOfWatchlists() throws Exception {
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(65).toString());
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NEW_SCANNER));
        ScannersWebAppActivity library = (ScannersWebAppActivity) NavSteps.opened(main);
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"add_scanner\",\"data\":{\"id\":\"most_active\",\"requestID\":\"9\"}}");
        String added = library.getString(R.string.SCANNER_HAS_BEEN_ADDED_TO_YOUR_TABS, "Most Active");
        assertTrue(QuoteSteps.waitFor(() -> ShadowToast.showedToast(added) || QuoteSteps.find(library.getWindow().getDecorView(), added) != null));

        NavSteps.openDrawer(library);
        NavSteps.select(library, library.getString(R.string.MONITOR)); // the watchlists' entry where scanners are tabs too
        QuotesActivity again = (QuotesActivity) NavSteps.opened(library);
        assertTrue("" + QuoteSteps.tabs(again), QuoteSteps.waitFor(() -> QuoteSteps.tabs(again).contains("Most Active")));
        QuoteSteps.openTab(again, "Most Active");
        assertTrue("" + QuoteSteps.rows(again), QuoteSteps.waitForCell(again, "GAMMA", "25.00"));
    }
}
