package atws.activity.ccpcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuoteSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesFromScannerActivity;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.selectcontract.SearchSteps;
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
        assertEquals(Arrays.asList("GAMMA", "DELTA", "ALPHA", "BETA", "ZETA"), QuoteSteps.rows(main).stream().filter(r -> r.size() > 1 && !r.contains("Symbol"))
                .map(r -> r.get(0)).collect(Collectors.toList()));

        // a list from the library is a tab too
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebAppSteps.received(WebAppSteps.webView(library), "library"); // the user picks from the page once it shows the library
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"add_watchlist\",\"data\":{\"id\":\"lib_stk\",\"requestID\":\"7\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("US Stocks")));
        // its rows come from the cloud while the library is in front
        assertTrue(QuoteSteps.waitFor(() -> atws.shared.persistent.UserPersistentStorage.instance().getPages().stream()
                .anyMatch(p -> "US Stocks".equals(p.getName()) && !p.getRows().isEmpty())));
        app.control.StandInSession.roundTrip();
        library.finish();
        LoginSteps.back(library, main);
        QuoteSteps.openTab(main, "US Stocks");
        boolean gamma = QuoteSteps.waitForCell(main, "GAMMA", "24.99");
        assertTrue("US Stocks shows " + QuoteSteps.rows(main), gamma);
    }

    /** The cloud answers the list picked from the library only once the user is back on Watchlists (a slow network): its tab shows its rows then. */
    @Test public void listFromTheLibraryShowsItsRowsWhenTheCloudAnswersAfterTheUserIsBack() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Tech")));
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        WatchlistLibraryWebAppActivity<?> library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebAppSteps.received(WebAppSteps.webView(library), "library");
        WatchlistHandler.of(server).hold(); // the cloud answers only once the user is back on Watchlists (a slow network)
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"add_watchlist\",\"data\":{\"id\":\"lib_cash\",\"requestID\":\"1\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Currencies")));
        library.finish();
        LoginSteps.back(library, main);
        QuoteSteps.openTab(main, "Currencies");
        WatchlistHandler.of(server).release();
        assertTrue("Currencies shows " + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "EUR.USD", "1.0850"));
        WatchlistHandler.of(server).setQuote("2001@IDEALPRO", 1.0855, 1.0865, 1.0860); // its rows stream as the other tabs' do
        assertTrue("Currencies shows " + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "EUR.USD", "1.0860"));
    }

    /** While the cloud is held, a list is picked from the library and a row added to Tech: once it answers, both show. */
    @Test public void listFromTheLibraryShowsItsRowsBesideAnotherPagesChange() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        WatchlistLibraryWebAppActivity<?> library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebAppSteps.received(WebAppSteps.webView(library), "library");
        WatchlistHandler.of(server).hold();
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"add_watchlist\",\"data\":{\"id\":\"lib_cash\",\"requestID\":\"1\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Currencies")));
        library.finish();
        LoginSteps.back(library, main);
        QuoteSteps.openTab(main, "Tech");
        QuoteSteps.addInstrument(main, "GAM", "GAMMA"); // GAMMA added to Tech
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.row(main, "GAMMA") != null));
        WatchlistHandler.of(server).release();
        app.control.StandInSession.roundTrip();
        QuoteSteps.openTab(main, "Currencies");
        assertTrue("Currencies shows " + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "EUR.USD", "1.0850"));
        QuoteSteps.openTab(main, "Tech");
        assertTrue("Tech shows " + QuoteSteps.rows(main), QuoteSteps.waitFor(() -> QuoteSteps.row(main, "GAMMA") != null));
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
        // the library has no page menu: its title shows no three dots
        assertFalse(library.getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id).isShown());

        NavSteps.openDrawer(library);
        NavSteps.select(library, library.getString(R.string.MONITOR)); // the watchlists' entry where scanners are tabs too
        QuotesActivity again = (QuotesActivity) NavSteps.opened(library);
        assertTrue("" + QuoteSteps.tabs(again), QuoteSteps.waitFor(() -> QuoteSteps.tabs(again).contains("Most Active")));
        QuoteSteps.openTab(again, "Most Active");
        assertTrue("" + QuoteSteps.rows(again), QuoteSteps.waitForCell(again, "GAMMA", "25.00"));
    }

    @Test public void theLibraryPageActsOnTheUsersLists() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Tech")));
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        WatchlistLibraryWebAppActivity<?> library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebView web = WebAppSteps.webView(library);
        assertTrue(WebAppSteps.received(web, "mine").toString().contains("{\"id\":\"90\",\"name\":\"Top Movers\",\"read_only\":true,\"is_open\":true}"));

        // Rename: a read-only list keeps its name (the server's prompt shows, its message is marked read), Tech takes it
        WebAppSteps.send(web, "{\"action\":\"rename_watchlist\",\"data\":{\"id\":\"90\",\"name\":\"Movers\",\"requestID\":\"1\"}}");
        assertTrue(QuoteSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && QuoteSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Top Movers is read-only: it keeps its name") != null));
        assertEquals(1, server.readMarks().size());
        ShadowDialog.getLatestDialog().dismiss();
        WebAppSteps.send(web, "{\"action\":\"rename_watchlist\",\"data\":{\"id\":\"1\",\"name\":\"Chips\",\"requestID\":\"2\"}}");
        WebAppSteps.received(web, m -> m.toString().contains("{\"updated_watchlist\":{\"id\":\"1\",\"name\":\"Chips\"}}"));
        // Close: the tab goes, and the list with it (the app removes it)
        WebAppSteps.send(web, "{\"action\":\"close_watchlist\",\"data\":{\"id\":\"2\",\"requestID\":\"3\"}}");
        WebAppSteps.received(web, m -> m.toString().equals("{\"action\":\"actionResponse\",\"data\":{\"requestID\":\"3\",\"status\":\"SUCCESS\"}}"));
        assertTrue(QuoteSteps.waitFor(() -> !QuoteSteps.tabs(main).contains("Energy") && cloud.list("alice", "Energy") == null));
        // New watchlist: named in the app's dialog; Manage tabs: the tab editor
        WebAppSteps.send(web, "{\"action\":\"new_watchlist\",\"data\":{\"requestID\":\"4\"}}");
        QuoteSteps.enter("Metals");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Metals")));
        WebAppSteps.send(web, "{\"action\":\"manage_tabs\",\"data\":{\"requestID\":\"5\"}}");
        QuoteTabEditActivity tabs = LoginSteps.next(library, QuoteTabEditActivity.class);
        QuoteSteps.tapListItem(tabs, "Metals");
        tabs.finish();
        LoginSteps.back(tabs, library);
        // Save as: a copy of Top Movers is the user's own list and a tab
        WebAppSteps.send(web, "{\"action\":\"save_watchlist\",\"data\":{\"id\":\"90\",\"name\":\"Movers\",\"requestID\":\"6\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Movers")));
        assertEquals(cloud.list("alice", "Top Movers").rows, cloud.list("alice", "Movers").rows);
        assertFalse(cloud.list("alice", "Movers").readOnly);
        // Delete: the server drops the list, and its tab goes
        WebAppSteps.send(web, "{\"action\":\"delete\",\"data\":{\"id\":\"" + cloud.list("alice", "Movers").id + "\",\"type\":\"watchlist\",\"requestID\":\"7\"}}");
        assertTrue(QuoteSteps.waitFor(() -> !QuoteSteps.tabs(main).contains("Movers") && cloud.list("alice", "Movers") == null));
        WebAppSteps.send(web, "{\"action\":\"save_watchlist\",\"data\":{\"id\":\"90\",\"name\":\"Risers\",\"requestID\":\"8\"}}"); // one more, for the bulk delete
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Risers")));
        library.finish();
        LoginSteps.back(library, main);

        // back on Watchlists, the renamed list shows its new name
        assertTrue("" + QuoteSteps.tabs(main), QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Chips")));
        // the checked lists deleted at once: their tabs close, the server deletes them, the app tells how many
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        WatchlistLibraryWebAppActivity<?> again = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebAppSteps.send(WebAppSteps.webView(again), "{\"action\":\"bulk_delete\",\"data\":{\"list\":[{\"id\":\"" + cloud.list("alice", "Risers").id
                + "\",\"type\":\"watchlist\",\"is_open\":true},{\"id\":\"90\",\"type\":\"watchlist\",\"is_open\":true}]}}");
        String deleted = again.getString(R.string.WATCHLIST_DELETE_STAT, "2");
        assertTrue(QuoteSteps.waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()) || QuoteSteps.find(again.getWindow().getDecorView(), deleted) != null));
        assertTrue("" + QuoteSteps.tabs(main), QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).equals(Arrays.asList("Chips", "Metals"))));
        // the new list is at the server too, the renamed one keeps its name there when the app stores its pages
        LoginSteps.toBackground();
        assertTrue(QuoteSteps.waitFor(() -> cloud.lists("alice").stream().map(w -> w.id + " " + w.name).collect(Collectors.toList()).toString()
                .matches("\\[1 Chips, [0-9]+ Metals\\]")));
    }

    @Test public void theLibraryPageActsOnTheUsersScanners() throws Exception {
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(65).toString());
        Map<String, String[]> scanners = server.scanners().scanners("alice");
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Tech")));
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        WatchlistLibraryWebAppActivity<?> library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebView web = WebAppSteps.webView(library);

        // Save as: a copy of Most Active is the user's scanner and a tab
        WebAppSteps.send(web, "{\"action\":\"save_scanner\",\"data\":{\"id\":\"most_active\",\"name\":\"Busy\",\"requestID\":\"1\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Busy")));
        String busy = scanners.entrySet().stream().filter(e -> e.getValue()[0].equals("Busy")).findFirst().get().getKey();
        assertEquals(scanners.get("most_active")[1], scanners.get(busy)[1]);
        // Show: its parameters; Rename
        WebAppSteps.send(web, "{\"action\":\"get_scanner\",\"data\":{\"id\":\"" + busy + "\",\"requestID\":\"2\"}}");
        assertEquals("volume", WebAppSteps.received(web, "get_scanner").getJSONObject("data").getJSONObject("params").getString("sort"));
        WebAppSteps.send(web, "{\"action\":\"rename_scanner\",\"data\":{\"id\":\"" + busy + "\",\"name\":\"Busiest\",\"requestID\":\"3\"}}");
        WebAppSteps.received(web, m -> m.toString().contains("{\"updated_scanner\":{\"id\":\"" + busy + "\",\"name\":\"Busiest\"}}"));
        assertEquals("Busiest", scanners.get(busy)[0]);
        // its tab takes the new name at once, and the next login's tab the server's
        library.finish();
        LoginSteps.back(library, main);
        assertTrue("" + QuoteSteps.tabs(main), QuoteSteps.waitFor(() -> QuoteSteps.find(main.findViewById(R.id.tabs), "Busiest") != null));
        QuotesActivity again = QuoteSteps.loginAgain(main, server);
        assertTrue("" + QuoteSteps.tabs(again), QuoteSteps.waitFor(() -> QuoteSteps.tabs(again).contains("Busiest")));
        QuoteSteps.menu(again, again.getString(R.string.BROWSE_LISTS));
        library = LoginSteps.next(again, WatchlistLibraryWebAppActivity.class);
        web = WebAppSteps.webView(library);
        WebAppSteps.received(web, "library");
        // Close: the tab goes, the server keeps the scanner; Delete: the server drops it
        assertTrue(server.scanners().open("alice").contains(busy));
        WebAppSteps.send(web, "{\"action\":\"close_scanner\",\"data\":{\"id\":\"" + busy + "\",\"requestID\":\"4\"}}");
        assertTrue(QuoteSteps.waitFor(() -> !QuoteSteps.tabs(again).contains("Busiest")));
        assertFalse(server.scanners().open("alice").contains(busy));
        assertTrue(scanners.containsKey(busy));
        // closed once more, the server refuses: the app tells
        WebAppSteps.send(web, "{\"action\":\"close_scanner\",\"data\":{\"id\":\"" + busy + "\",\"requestID\":\"9\"}}");
        String notClosed = library.getString(R.string.SCANNER_CLOSE_ERROR);
        View screen = library.getWindow().getDecorView();
        assertTrue(QuoteSteps.waitFor(() -> notClosed.equals(ShadowToast.getTextOfLatestToast()) || QuoteSteps.find(screen, notClosed) != null));
        WebAppSteps.send(web, "{\"action\":\"delete\",\"data\":{\"id\":\"" + busy + "\",\"type\":\"scanner\",\"requestID\":\"5\"}}");
        assertTrue(QuoteSteps.waitFor(() -> !scanners.containsKey(busy)));
        // Delete of an open scanner: its tab goes too
        WebAppSteps.send(web, "{\"action\":\"save_scanner\",\"data\":{\"id\":\"most_active\",\"name\":\"Calm\",\"requestID\":\"7\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(again).contains("Calm")));
        String calm = scanners.entrySet().stream().filter(e -> e.getValue()[0].equals("Calm")).findFirst().get().getKey();
        WebAppSteps.send(web, "{\"action\":\"delete\",\"data\":{\"id\":\"" + calm + "\",\"type\":\"scanner\",\"requestID\":\"8\"}}");
        assertTrue(QuoteSteps.waitFor(() -> !QuoteSteps.tabs(again).contains("Calm") && !scanners.containsKey(calm)));
        // Run: the scanner is a tab of the stocks it finds
        WebAppSteps.send(web, "{\"action\":\"run_scanner\",\"data\":{\"id\":\"top_gainers\",\"name\":\"Top % Gainers\",\"read_only\":true,\"requestID\":\"6\"}}");
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(again).contains("Top % Gainers")));
        library.finish();
        LoginSteps.back(library, again);
        QuoteSteps.openTab(again, "Top % Gainers");
        assertTrue("" + QuoteSteps.rows(again), QuoteSteps.waitForCell(again, "DELTA", "5.26%"));
    }

    @Test public void aScannerRunFromTheLibraryShowsItsStocksQuotesInItsOrder() throws Exception {
        // cloud scanners (ALLOW_CCP_SCANNERS) that the user may run (MCSCAN); BETA is down 9%
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(65).setBit(29).toString());
        server.state().contract("1002@SMART").setPrices(46.38, 46.42, 46.40, 51.00);
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NEW_SCANNER));
        ScannersWebAppActivity library = (ScannersWebAppActivity) NavSteps.opened(main);
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"run_scanner\",\"data\":{\"id\":\"top_losers\",\"name\":\"Top % Losers\",\"read_only\":true,\"requestID\":\"1\"}}");
        QuotesFromScannerActivity losers = LoginSteps.waitForActivity(library, QuotesFromScannerActivity.class);
        assertEquals("Top % Losers", ((TextView) losers.getTwsToolbar().getTitleView()).getText().toString());
        // each stock found by its symbol and last price, the biggest loser first
        ListView list = losers.findViewById(R.id.list_view);
        assertTrue("" + rows(list), LoginSteps.waitFor(() -> rows(list).size() == 5 && rows(list).get(0).equals(Arrays.asList("BETA", "46.40 -4.60"))));
        assertEquals(Arrays.asList("BETA", "GAMMA", "ZETA", "ALPHA", "DELTA"), rows(list).stream().map(r -> r.get(0)).collect(Collectors.toList()));
        assertEquals(Arrays.asList("ALPHA", "100.00 1.50"), rows(list).get(3));
        // read-only: a row takes no tap
        assertFalse(list.performItemClick(null, 0, 0));
        // after a turn, the stand-in's price move shows
        ListView turned = LoginSteps.rotate(losers).findViewById(R.id.list_view);
        WatchlistHandler.of(server).setQuote("1002@SMART", 45.98, 46.02, 46.00);
        assertTrue("" + rows(turned), LoginSteps.waitFor(() -> rows(turned).size() == 5 && rows(turned).get(0).equals(Arrays.asList("BETA", "46.00 -5.00"))));

        // back on the library, Top % Gainers: its own page, the biggest gainer first
        losers.finish();
        LoginSteps.back(losers, library);
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"run_scanner\",\"data\":{\"id\":\"top_gainers\",\"name\":\"Top % Gainers\",\"read_only\":true,\"requestID\":\"2\"}}");
        QuotesFromScannerActivity gainers = LoginSteps.waitForActivity(library, QuotesFromScannerActivity.class);
        assertEquals("Top % Gainers", ((TextView) gainers.getTwsToolbar().getTitleView()).getText().toString());
        ListView again = gainers.findViewById(R.id.list_view);
        assertTrue("" + rows(again), LoginSteps.waitFor(() -> rows(again).size() == 5 && rows(again).get(0).equals(Arrays.asList("DELTA", "10.00 0.50"))));
        assertEquals(Arrays.asList("DELTA", "ALPHA", "ZETA", "GAMMA", "BETA"), rows(again).stream().map(r -> r.get(0)).collect(Collectors.toList()));

        // the user's "Slide Watch", deleted at the server from another device and still on the page: the server's message, no results
        gainers.finish();
        LoginSteps.back(gainers, library);
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"run_scanner\",\"data\":{\"id\":\"s9\",\"name\":\"Slide Watch\",\"read_only\":false,\"requestID\":\"3\"}}");
        String gone = "no such scanner s9";
        assertTrue(QuoteSteps.waitFor(() -> gone.equals(ShadowToast.getTextOfLatestToast()) || QuoteSteps.find(library.getWindow().getDecorView(), gone) != null));
        for (Intent i; (i = shadowOf(library).getNextStartedActivity()) != null; ) {
            assertFalse(i.toString(), i.getComponent() != null && QuotesFromScannerActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    /** The texts of each row of the list, in its order. */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(new ArrayList<>(SearchSteps.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }
}
