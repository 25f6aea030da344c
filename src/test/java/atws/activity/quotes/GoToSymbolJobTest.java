/*
 * Checks that a symbol search started from the watchlist screen switches to the page that holds
 * the symbol and selects its row. The search key opens QueryContractActivity, where typing and
 * Enter list an entry that goes to the symbol's watchlist row. Tapping that entry closes the
 * search, and the main screen then shows the page. Each check after the tap polls, because the
 * page switch and the selection land only after the search screen finishes.
 */
package atws.activity.quotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class GoToSymbolJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void theSearchGoesToTheRowOfASymbolOnTheWatchlist() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));

        // the search key (the screen's toolbar has no search button) opens the search to go to a symbol
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        // Lets the key handling start the search activity before it is peeked.
        LoginSteps.idle();
        // Passed later to QuoteSteps.finish along with the search screen it opened.
        Intent started = shadowOf(main).peekNextStartedActivity();
        QueryContractActivity search = LoginSteps.next(main, QueryContractActivity.class);
        SearchSteps.type(search, "EUR"); // one result: Enter lists it under the row that goes to it
        SearchSteps.enter(search);
        // Built from the same string resource with the typed query, so the test matches the
        // entry's text whatever wording the resource holds.
        String goTo = main.getString(R.string.GO_TO_SYMBOL_ON_WATCHLIST, "EUR");
        SearchSteps.waitForText(search, R.id.contract_pager, goTo);
        QuoteSteps.tap(search.findViewById(R.id.contract_pager), goTo);
        // The tap must close the search screen before it is handed back to QuoteSteps.finish.
        assertTrue(QuoteSteps.waitFor(search::isFinishing));
        QuoteSteps.finish(main, search, started);

        // EUR.USD is on Energy: that page shows, with its row selected and in view
        assertTrue(QuoteSteps.waitFor(() -> "Energy".equals(main.getCurrentAdapter().getPage().getName())));
        // The null check keeps the cast and getSymbol call from failing while the poll runs before
        // any row is selected.
        assertTrue(QuoteSteps.waitFor(() -> main.getCurrentAdapter().getSelectedRow() != null
                && "EUR.USD".equals(((atws.shared.activity.watchlist.WatchlistRow) main.getCurrentAdapter().getSelectedRow()).getSearchItem().getSymbol())));
        // The selected row must also be found among the rows the list shows.
        assertNotNull(QuoteSteps.row(main, "EUR.USD"));
    }
}
