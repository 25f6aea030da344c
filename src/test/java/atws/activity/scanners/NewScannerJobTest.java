/*
 * Runs the watchlist screen under Robolectric against a local brokerage server: a scanner is
 * created from the library's web page, then edited twice, renamed, and checked again after a new
 * login. Each edit goes through NewScannerActivity. Its result goes back to the screen that
 * started it through SearchSteps.backWithResult, and the test then polls the page's rows until the
 * expected symbols show. The helper choose waits until a spinner offers an entry before selecting
 * it. The helper symbols reduces the rows to their first texts.
 */
package atws.activity.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuoteSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.activity.webdrv.WebAppSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class NewScannerJobTest {
    /**
     * A fresh server is started before the test and ended after it, so no scanner from one run
     * carries into another.
     */
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void aNewScannerIsATabThatTheUserEditsAndRenames() throws Exception {
        // the server keeps the user's scanners in the cloud (ALLOW_CCP_SCANNERS)
        server.state().setAllowedFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(65).toString());
        QuotesActivity main = NavSteps.mainScreen();
        // The menu is opened only once this tab is listed, which shows the main screen's pages
        // have loaded.
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Tech")));
        QuoteSteps.menu(main, main.getString(R.string.BROWSE_LISTS));
        // The library screen is opened from the Browse Lists entry, and the message below is sent
        // into its web view.
        WatchlistLibraryWebAppActivity<?> library = LoginSteps.next(main, WatchlistLibraryWebAppActivity.class);
        WebAppSteps.send(WebAppSteps.webView(library), "{\"action\":\"new_scanner\",\"data\":{}}"); // the page's New Scanner

        // the server's stocks, the biggest gainer first
        NewScannerActivity editor = LoginSteps.waitForActivity(library, NewScannerActivity.class);
        // The choices are made in the order instrument, location, type; choose polls for each
        // entry, so a spinner whose entries arrive late is still filled.
        choose(editor, R.id.scanner_instrument, "STK");
        choose(editor, R.id.scanner_location, "SMART");
        choose(editor, R.id.scanner_type, "Top % Gainers");
        ((TextView) editor.findViewById(R.id.scanner_name)).setText("Losers");
        editor.findViewById(R.id.scanner_ok).performClick();
        // The editor's result goes back to the library, which started it, not to the main screen.
        SearchSteps.backWithResult(editor, library);
        // The new tab shows on the main screen while the library is still open.
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Losers")));
        // The library is closed and the main screen resumed before its tab can be opened.
        library.finish();
        LoginSteps.back(library, main);
        QuoteSteps.openTab(main, "Losers");
        // The rows are shown in the failure message; only the symbol column is compared, in order.
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitFor(() -> symbols(main).equals(Arrays.asList("DELTA", "ALPHA", "GAMMA", "BETA"))));

        // Edit Scanner shows its choices; the scan type alone changed, the rows come in the losers' order
        QuoteSteps.menu(main, main.getString(R.string.EDIT_SCANNER));
        NewScannerActivity losers = LoginSteps.next(main, NewScannerActivity.class);
        // The edit screen is filled from the page, so its selected type is the one picked at
        // creation.
        assertEquals("Top % Gainers", ((Spinner) losers.findViewById(R.id.scanner_type)).getSelectedItem());
        // Only the scan type changes here; instrument and location stay as they were.
        choose(losers, R.id.scanner_type, "Top % Losers");
        losers.findViewById(R.id.scanner_ok).performClick();
        SearchSteps.backWithResult(losers, main);
        // The same four stocks now come in reverse order.
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitFor(() -> symbols(main).equals(Arrays.asList("BETA", "GAMMA", "ALPHA", "DELTA"))));
        // now the futures at CME
        QuoteSteps.menu(main, main.getString(R.string.EDIT_SCANNER));
        NewScannerActivity edit = LoginSteps.next(main, NewScannerActivity.class);
        // The type picked in the last edit is still the one shown.
        assertEquals("Top % Losers", ((Spinner) edit.findViewById(R.id.scanner_type)).getSelectedItem());
        choose(edit, R.id.scanner_instrument, "FUT");
        choose(edit, R.id.scanner_location, "CME");
        edit.findViewById(R.id.scanner_ok).performClick();
        SearchSteps.backWithResult(edit, main);
        // The page's source text changes only once the edit is applied; the rows are checked after
        // that.
        assertTrue(QuoteSteps.waitFor(() -> main.getCurrentAdapter().getPage().getSource().contains("FUT"))); // the page takes it
        // Three rows with the same symbol are expected, one for each contract.
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitFor(() -> symbols(main).equals(Arrays.asList("ES", "ES", "ES")))); // and its rows
        // Renaming opens an input dialog; enter types the name into its text field and presses OK.
        QuoteSteps.menu(main, main.getString(R.string.RENAME_SCANNER));
        QuoteSteps.enter("Futures");
        assertTrue("" + QuoteSteps.tabs(main), QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Futures")));

        // kept at the server, which runs it: after the next login, the tab shows the three ES futures
        QuotesActivity again = QuoteSteps.loginAgain(main, server);
        // The tabs are polled on the newly started screen, since the old one belongs to the ended
        // session.
        assertTrue("" + QuoteSteps.tabs(again), QuoteSteps.waitFor(() -> QuoteSteps.tabs(again).contains("Futures")));
        QuoteSteps.openTab(again, "Futures");
        assertTrue("" + QuoteSteps.rows(again), QuoteSteps.waitFor(() -> symbols(again).equals(Arrays.asList("ES", "ES", "ES"))));
    }

    /** Picks the spinner's entry with this text, once the spinner offers it. */
    private static void choose(NewScannerActivity editor, int spinner, String text) {
        Spinner s = editor.findViewById(spinner);
        // LoginSteps.waitFor runs the check repeatedly; the selection is made in the pass that
        // first finds the entry, and that pass returns true.
        assertTrue(text + " not offered", LoginSteps.waitFor(() -> {
            // While the spinner has no adapter the loop does not run and false is returned, so the
            // check is tried again.
            for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
                if (text.equals(s.getAdapter().getItem(i))) {
                    s.setSelection(i);
                    return true;
                }
            }
            return false;
        }));
        // The spinner must report the entry as selected before the caller goes on; if it never
        // does, the assertion fails.
        assertTrue(LoginSteps.waitFor(() -> text.equals(s.getSelectedItem())));
    }

    /** The symbols of the current page's rows, top to bottom. */
    private static List<String> symbols(QuotesActivity a) {
        // Rows with one text or fewer (a placeholder) and the row containing "Symbol" (the header)
        // are dropped, and each remaining row gives its first text: a header, two stock rows and a
        // placeholder yield two symbols.
        return QuoteSteps.rows(a).stream().filter(r -> r.size() > 1 && !r.contains("Symbol")).map(r -> r.get(0)).collect(Collectors.toList());
    }
}
