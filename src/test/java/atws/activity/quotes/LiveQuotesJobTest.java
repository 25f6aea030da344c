package atws.activity.quotes;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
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
        // each row's symbol shows at the left under "Symbol", its quotes under their headers; no "Loading..." over them
        int[] symbol = QuoteSteps.at(QuoteSteps.cell(main, "ALPHA", "ALPHA"));
        int[] last = QuoteSteps.at(QuoteSteps.cell(main, "ALPHA", "100.00"));
        assertTrue(symbol[0] >= 0 && symbol[0] < last[0] && last[0] < main.getWindow().getDecorView().getWidth());
        assertEquals(QuoteSteps.at(QuoteSteps.find(main.getWindow().getDecorView(), "Symbol"))[0], symbol[0]);
        assertEquals(QuoteSteps.at(QuoteSteps.find(main.getWindow().getDecorView(), "Last"))[0], last[0]);
        assertNull(QuoteSteps.find(main.getWindow().getDecorView(), main.getString(R.string.LOADING_)));

        // the server's quote changes: the page shows the new one
        WatchlistHandler.of(server).setQuote("1001@SMART", 101.10, 101.20, 101.15);
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", "101.10"));
        assertTrue(QuoteSteps.row(main, "ALPHA").containsAll(java.util.Arrays.asList("101.20", "101.15")));

        // another tab shows its own page with its quotes
        QuoteSteps.openTab(main, "Energy");
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "EUR.USD", "1.0900"));
        assertTrue(QuoteSteps.waitForCell(main, "GAMMA", "24.99"));
        assertNull(QuoteSteps.row(main, "ALPHA"));

        // the user leaves for another screen and comes back: the rows still update
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Portfolio");
        BaseActivity<?> portfolio = (BaseActivity<?>) NavSteps.opened(main);
        NavSteps.openDrawer(portfolio);
        NavSteps.select(portfolio, "Watchlists");
        QuotesActivity again = (QuotesActivity) NavSteps.opened(portfolio);
        QuoteSteps.openTab(again, "Energy");
        WatchlistHandler.of(server).setQuote("1003@SMART", 25.10, 25.20, 25.15);
        assertTrue("" + QuoteSteps.rows(again), QuoteSteps.waitForCell(again, "GAMMA", "25.10"));

        // a change of the tabs refreshes the screen; a quote pushed after it shows
        QuoteSteps.menu(again, again.getString(R.string.MANAGE_TABS));
        Intent started = shadowOf(again).peekNextStartedActivity();
        QuoteTabEditActivity tabs = LoginSteps.next(again, QuoteTabEditActivity.class);
        QuoteSteps.tapListItem(tabs, "Energy");
        QuoteSteps.chooseItem(tabs.getString(R.string.RENAME_WATCHLIST));
        QuoteSteps.enter("Power");
        QuoteSteps.finish(again, tabs, started);
        QuoteSteps.openTab(again, "Power");
        WatchlistHandler.of(server).setQuote("1003@SMART", 25.30, 25.40, 25.35);
        assertTrue("" + QuoteSteps.rows(again), QuoteSteps.waitForCell(again, "GAMMA", "25.30"));
    }

    /** A tap expands a row: its description (ALPHA's wraps in the symbol column), volume and the day's high and low, all inside it. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn
    public void aTapExpandsARowAndASecondOpensItsContractDetails() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        int height = rowView(main, "ALPHA").getHeight();
        QuoteSteps.tapRow(main, "ALPHA");
        assertNull(shadowOf(main).peekNextStartedActivity());
        // the row shows expanded: taller, with its contract's description, volume, high and low under its symbol
        java.util.Map<Integer, String> alpha = server.state().contract("1001@SMART").values;
        String expanded = "Alpha Industries\nVolume " + alpha.get(9) + "\nHigh 100.00\nLow 98.50";
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", expanded));
        assertTrue(rowView(main, "ALPHA").getHeight() > height);
        // the description takes two lines; the last line, Low, is drawn inside the text and the row
        android.widget.TextView text = (android.widget.TextView) QuoteSteps.cell(main, "ALPHA", expanded);
        android.text.Layout lines = text.getLayout();
        int last = lines.getLineCount() - 1;
        assertTrue(last > 3);
        assertEquals("Low 98.50", expanded.substring(lines.getLineStart(last)));
        assertTrue(text.getTotalPaddingTop() + lines.getLineBottom(last) <= text.getHeight());
        assertTrue(QuoteSteps.at(text)[1] + text.getHeight() <= QuoteSteps.at(rowView(main, "ALPHA"))[1] + rowView(main, "ALPHA").getHeight());
        // the expanded row shows each next quote, with the day's high and low
        WatchlistHandler.of(server).setQuote("1001@SMART", 101.10, 101.20, 101.15);
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", "101.10"));
        assertTrue(QuoteSteps.row(main, "ALPHA").contains("Alpha Industries\nVolume " + alpha.get(9) + "\nHigh 101.15\nLow 98.50"));
        WatchlistHandler.of(server).setQuote("1001@SMART", 97.90, 98.00, 97.95);
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", "97.90"));
        assertTrue(QuoteSteps.row(main, "ALPHA").contains("Alpha Industries\nVolume " + alpha.get(9) + "\nHigh 101.15\nLow 97.95"));
        QuoteSteps.tapRow(main, "ALPHA");
        Activity details = LoginSteps.next(main, ContractDetailsJobTest.screen());
        SearchSteps.waitForText(details, R.id.pricePanel, "97.90");
    }

    /** Rows scrolled sideways shade the right edge of their fixed column; back at the start the shade goes. Each title stays over
     * its column while scrolled, also after a pushed quote measures the row again; a row's symbol stands level with its prices; a list
     * that shows all its rows has nothing to scroll up or down (no scroll bar). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn
    public void rowsScrolledSidewaysShadeTheirFixedColumn() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        androidx.recyclerview.widget.RecyclerView list = QuoteSteps.list(main.getWindow().getDecorView(), main.getCurrentAdapter());
        assertEquals(android.view.View.GONE, rowView(main, "ALPHA").findViewById(R.id.fixed_column_shadow).getVisibility());
        assertUnderTitles(main, "100.00");
        assertFalse("all rows shown: no scroll bar", list.canScrollVertically(1) || list.canScrollVertically(-1));
        list.scrollBy(60, 0);
        LoginSteps.idle();
        assertEquals(android.view.View.VISIBLE, rowView(main, "ALPHA").findViewById(R.id.fixed_column_shadow).getVisibility());
        assertUnderTitles(main, "100.00");
        WatchlistHandler.of(server).setQuote("1001@SMART", 101.10, 101.20, 101.15);
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", "101.10"));
        assertUnderTitles(main, "101.15");
        list.scrollBy(-60, 0);
        LoginSteps.idle();
        assertEquals(android.view.View.GONE, rowView(main, "ALPHA").findViewById(R.id.fixed_column_shadow).getVisibility());
        assertUnderTitles(main, "101.15");
    }

    /** alice's account holds no GAMMA: the quote's position, on its ticket's Position row, reads 0, with no copy offered. */
    @Test public void aContractNotHeldOffersNoCopyOfItsPosition() {
        atws.activity.orders.OrderEditActivity ticket = atws.activity.orders.OrderTicketSteps.fromDrawer("GAMMA");
        android.widget.TextView position = ticket.findViewById(R.id.position_value_id);
        assertTrue(position.getText().toString(), LoginSteps.waitFor(() -> "0".equals(position.getText().toString())));
        assertFalse(ticket.findViewById(R.id.position_value_copy_icon).isShown());
        assertFalse(ticket.findViewById(R.id.position_value_container).hasOnClickListeners());
    }

    /** ALPHA's symbol stands at the window's left edge under "Symbol", level with its last price, which stands under "Last". */
    private static void assertUnderTitles(QuotesActivity main, String last) {
        android.view.View symbolCell = QuoteSteps.cell(main, "ALPHA", "ALPHA");
        android.view.View priceCell = QuoteSteps.cell(main, "ALPHA", last);
        int[] symbol = QuoteSteps.at(symbolCell);
        int[] price = QuoteSteps.at(priceCell);
        assertArrayEquals(new int[] {0, 0}, new int[] {symbol[0], QuoteSteps.at(QuoteSteps.find(main.getWindow().getDecorView(), "Symbol"))[0]});
        assertEquals(QuoteSteps.at(QuoteSteps.find(main.getWindow().getDecorView(), "Last"))[0], price[0]);
        assertEquals(symbol[1] + symbolCell.getHeight() / 2, price[1] + priceCell.getHeight() / 2, 1);
    }

    /** The view of the list's row that shows the symbol. */
    private static android.view.View rowView(QuotesActivity a, String symbol) {
        androidx.recyclerview.widget.RecyclerView list = QuoteSteps.list(a.getWindow().getDecorView(), a.getCurrentAdapter());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (QuoteSteps.find(list.getChildAt(i), symbol) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + symbol);
    }
}
