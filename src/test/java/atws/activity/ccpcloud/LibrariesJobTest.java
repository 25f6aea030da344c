package atws.activity.ccpcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuoteSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.webdrv.WebAppSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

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
        // the server keeps the user's scanners in the cloud too (ALLOW_CCP_SCANNERS)
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(65).toString());
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Tech")));
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        WatchlistLibraryWebAppActivity<?> library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebView web = WebAppSteps.webView(library);
        JSONArray items = WebAppSteps.received(web, "library").getJSONObject("data").getJSONArray("items");
        assertEquals("US Stocks", items.getJSONObject(0).getString("name"));

        WebAppSteps.send(web, "{\"action\":\"add_watchlist\",\"data\":{\"id\":\"lib_stk\",\"requestID\":\"7\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("US Stocks")));
        library.finish();
        LoginSteps.back(library, main);
        QuoteSteps.openTab(main, "US Stocks");
        assertTrue(QuoteSteps.waitForCell(main, "GAMMA", "24.99"));

        // a scanner from the scanner library is a tab too, with the stocks it finds
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"add_scanner\",\"data\":{\"id\":\"most_active\",\"requestID\":\"8\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Most Active")));
        library.finish();
        LoginSteps.back(library, main);
        QuoteSteps.openTab(main, "Most Active");
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        assertTrue(QuoteSteps.waitForCell(main, "BETA", "49.98"));
    }
}
