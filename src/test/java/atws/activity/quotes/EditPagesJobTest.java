/*
 * Drives the watchlist screen, logged in against a stub brokerage server under Robolectric,
 * through tab edits and then one page's row edits, and checks the result on screen, on the server
 * and across logins. setUp starts a fresh server for each test and tearDown ends it, so the steps
 * of the single test share one session and each step builds on the state the previous one left.
 * The symbols helper reads rows from the activity's page tracker, so it can check a page that is
 * not the shown tab.
 */
package atws.activity.quotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.app.R;
import atws.shared.activity.watchlist.QuotePage;
import search.result.SearchResultItem;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class EditPagesJobTest {
    /**
     * Set anew in setUp for each test; passed to tearDown, and to WatchlistHandler.of to read what
     * the stub server received.
     */
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void pagesAreAddedRenamedRemovedAndTheirRowsEditedAndKept() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));

        // Manage Tabs: a new page, a rename, a removed tab
        QuoteSteps.menu(main, main.getString(R.string.MANAGE_TABS));
        // Kept so that QuoteSteps.finish can later be handed the intent that opened the tab
        // editor, together with the editor itself.
        Intent started = shadowOf(main).peekNextStartedActivity();
        QuoteTabEditActivity tabs = LoginSteps.next(main, QuoteTabEditActivity.class);
        QuoteSteps.tapListItem(tabs, tabs.getString(R.string.NEW_WATCHLIST));
        QuoteSteps.enter("Metals");
        QuoteSteps.tapListItem(tabs, "Energy");
        QuoteSteps.chooseItem(tabs.getString(R.string.RENAME_WATCHLIST));
        QuoteSteps.enter("Power");
        QuoteSteps.tapListItem(tabs, "Top Movers");
        QuoteSteps.chooseItem(tabs.getString(R.string.DELETE));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginSteps.idle(); // the dialog runs its click before the screen is left
        QuoteSteps.finish(main, tabs, started);
        // Tech stays first, Energy keeps its place under its new name Power, the new Metals comes
        // last, and Top Movers is gone.
        assertEquals(Arrays.asList("Tech", "Power", "Metals"), QuoteSteps.tabs(main));
        assertTrue(QuoteSteps.waitFor(() -> WatchlistHandler.of(server).received().contains("S:2"))); // the renamed page's save

        // Edit Instruments of Tech: DELTA one up, ALPHA to Power
        QuoteSteps.openTab(main, "Tech");
        QuoteSteps.menu(main, main.getString(R.string.EDIT_INSTRUMENTS));
        started = shadowOf(main).peekNextStartedActivity();
        QuotesPageEditActivity edit = LoginSteps.next(main, QuotesPageEditActivity.class);
        assertEquals("Tech", ((android.widget.TextView) edit.findViewById(R.id.list_title)).getText().toString()); // its name, not its id
        QuoteSteps.tapListItem(edit, "DELTA");
        QuoteSteps.chooseItem(edit.getString(R.string.MOVE_UP));
        QuoteSteps.tapListItem(edit, "ALPHA");
        QuoteSteps.chooseItem(edit.getString(R.string.MOVE_TO_PAGE, "Power"));
        QuoteSteps.finish(main, edit, started);
        // Polled rather than checked once, since the edits reach the main screen only after the
        // edit screen finishes.
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.row(main, "ALPHA") == null && QuoteSteps.row(main, "DELTA") != null));
        // Tech now holds only DELTA, moved one place up past BETA; ALPHA is no longer among its
        // rows.
        assertEquals(Arrays.asList("DELTA", "BETA"), symbols(main, "Tech"));
        // ALPHA is added after Power's existing GAMMA and EUR.USD rows.
        assertEquals(Arrays.asList("GAMMA", "EUR.USD", "ALPHA"), symbols(main, "Power"));

        // all kept after logout and login
        QuotesActivity again = QuoteSteps.loginAgain(main, server);
        assertEquals(Arrays.asList("Tech", "Power", "Metals"), QuoteSteps.tabs(again));
        assertEquals(Arrays.asList("DELTA", "BETA"), symbols(again, "Tech"));
        assertEquals(Arrays.asList("GAMMA", "EUR.USD", "ALPHA"), symbols(again, "Power"));
        // A live price on a reloaded row shows that the page still receives quotes after the
        // login.
        assertTrue(QuoteSteps.waitForCell(again, "DELTA", "9.98"));

        // another user on the same device: his own lists
        QuotesActivity erin = QuoteSteps.loginAgain(again, server, "erin", "erin123");
        NavSteps.declineImport(erin, false);
        // The message carries the current tabs, so a timed-out wait reports what was shown
        // instead.
        assertTrue("" + QuoteSteps.tabs(erin), QuoteSteps.waitFor(() -> QuoteSteps.tabs(erin).equals(Arrays.asList("Miners"))));
        assertTrue(QuoteSteps.waitForCell(erin, "DELTA", "9.98"));
    }

    /**
     * Collects, in row order, the symbols of every page whose name equals page; an unknown name
     * gives an empty list, and two pages with that name would have their rows joined.
     */
    private static List<String> symbols(QuotesActivity a, String page) {
        List<String> symbols = new ArrayList<>();
        for (QuotePage p : a.pageTracker().getPages()) {
            if (p.getName().equals(page)) {
                for (SearchResultItem row : p.getRows()) {
                    symbols.add(row.getSymbol());
                }
            }
        }
        return symbols;
    }
}
