/*
 * Checks the web-based column chooser for the watchlist table. The test waits for quotes to load,
 * opens the chooser from the menu, reads the "columns" message the page received, and then sends a
 * selection back as the page would. That selection alone finishes the chooser, and its intent is
 * handed back to the quotes screen, which must rebuild its header and rows with only the chosen
 * columns. Blank cells are filtered out before each comparison, so only non-empty texts count in
 * the expected lists.
 */
package atws.activity.columnchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.stream.Collectors;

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
public class ColumnChooserJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void chosenColumnsAreTheTablesColumns() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        // Waiting for a live ALPHA value first ensures the table and its columns are set up before
        // the chooser reads them.
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        QuoteSteps.menu(main, main.getString(R.string.MANAGE_COLUMNS));
        WebAppColumnsChooserActivity<?> chooser = LoginSteps.next(main, WebAppColumnsChooserActivity.class);
        WebView web = WebAppSteps.webView(chooser);
        JSONObject columns = WebAppSteps.received(web, "columns").getJSONObject("data");
        assertEquals("watchlist", columns.getString("table"));
        // The available list is checked by position: index 4 must be Bid, so reordering that list
        // breaks this assertion.
        assertEquals("Bid", columns.getJSONArray("available").getJSONObject(4).getString("name"));
        // the shown columns are the selected ones, each once
        assertEquals("[\"31\",\"82\",\"83\",\"84\",\"86\"]", columns.getJSONArray("selected").toString());

        // Last and Bid, by their web app ids (columns.json)
        WebAppSteps.send(web, "{\"action\":\"selection\",\"data\":{\"selected_columns\":[\"31\",\"84\"]}}");
        // No button is pressed; the selection message by itself must close the chooser.
        assertTrue(chooser.isFinishing());
        // Returns the finished chooser's intent to the quotes screen so it applies the new
        // selection.
        QuoteSteps.finish(main, chooser, chooser.getIntent());
        // the table's header shows the symbol, then Last and Bid
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.rows(main).stream().anyMatch(r -> r.stream().filter(t -> !t.isEmpty())
                .collect(Collectors.toList()).equals(Arrays.asList("Symbol", "Last", "Bid")))));
        // and at once ALPHA's row shows its last and bid under them, its ask no more
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitFor(() -> QuoteSteps.row(main, "ALPHA").stream().filter(t -> !t.isEmpty())
                .collect(Collectors.toList()).equals(Arrays.asList("ALPHA", "100.00", "99.95"))));
    }
}
