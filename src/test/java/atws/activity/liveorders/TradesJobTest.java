package atws.activity.liveorders;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioSteps;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.activity.trades.TradeDetailsActivity;
import atws.app.R;
import atws.shared.ui.table.ColumnsModelRegistry;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/** The Trades tab lists the account's fills; a symbol search narrows them; a row opens its details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class TradesJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
        ColumnsModelRegistry.instance().clear(); // the tables' columns as chosen
    }

    /** The Trades tab's Manage Columns opens its columns in the column chooser; one removed there leaves the rows. */
    @Test public void columnRemovedInTheChooserLeavesTheTable() throws Exception {
        BrokerageState state = server.state();
        state.fill(state.addOrder("U1000001", "1001@SMART", 'B', 100, 100.05), 100.05);
        OrdersTradesActivity screen = OrdersTradesSteps.open(1);
        OrdersTradesSteps.waitForRow(screen, R.id.trades_list, "ALPHA", "Buy", "100", "100.05", "SMART");
        // Action, Quantity, Avg Price, Exchange and Commission shown, by their web app ids (columns.json); Exchange left out
        PortfolioSteps.chooseColumns(screen, "trades", "[\"91\",\"92\",\"93\",\"94\",\"95\"]", "[\"91\",\"92\",\"93\",\"95\"]");
        // ALPHA's row goes without its exchange cell: its description, side, size, price and commission
        android.widget.ListView list = screen.findViewById(R.id.trades_list);
        assertTrue(OrdersTradesSteps.rows(screen, R.id.trades_list), LoginSteps.waitFor(() -> !OrdersTradesSteps.rows(screen, R.id.trades_list).contains("SMART")
                && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.cell_container) instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) list.getChildAt(0).findViewById(R.id.cell_container)).getChildCount() == 5));
        OrdersTradesSteps.waitForRow(screen, R.id.trades_list, "ALPHA|Buy|100|100.05|");
    }

    @Test public void tradesListNarrowsBySymbolAndOpensDetails() {
        BrokerageState state = server.state();
        state.fill(state.addOrder("U1000001", "1001@SMART", 'B', 100, 100.05), 100.05);
        state.fill(state.addOrder("U1000001", "2001@IDEALPRO", 'S', 20000, 1.08), 1.08);
        OrdersTradesActivity screen = OrdersTradesSteps.open(1);
        OrdersTradesSteps.waitForRow(screen, R.id.trades_list, "ALPHA", "Buy", "100", "100.05", "SMART");
        OrdersTradesSteps.waitForRow(screen, R.id.trades_list, "EUR.USD", "Sell", "20000", "1.08", "IDEALPRO");
        // a fill made while the list is shown joins it
        state.fill(state.addOrder("U1000001", "3001@CME", 'B', 2, 5010.5), 5010.5);
        OrdersTradesSteps.waitForRow(screen, R.id.trades_list, "ES", "Buy", "2", "5010.50", "CME");
        // its net amount counts ES's multiplier (50): 2 x 5010.50 x 50 and the commission
        OrdersTradesSteps.tapRow(screen, R.id.trades_list, "ES");
        TradeDetailsActivity es = LoginSteps.next(screen, TradeDetailsActivity.class);
        assertTrue(LoginSteps.waitFor(() -> OrdersTradesSteps.texts(es).contains("Net Amount")));
        assertTrue(OrdersTradesSteps.texts(es).toString(), OrdersTradesSteps.texts(es).stream().anyMatch(t -> t.replace(",", "").startsWith("-501051")));
        es.onBackPressed();
        LoginSteps.back(es, screen);

        // the toolbar's search: "E", then its row that goes to the symbol on Orders and Trades
        screen.getTwsToolbar().getSearchView().performClick();
        LoginSteps.idle();
        QueryContractActivity search = LoginSteps.next(screen, QueryContractActivity.class);
        SearchSteps.type(search, "E");
        SearchSteps.enter(search);
        assertTrue(LoginSteps.waitFor(() -> OrdersTradesSteps.texts(search).contains("Go to symbol on Orders and Trades")));
        OrdersTradesSteps.tapText(search, "Go to symbol on Orders and Trades");
        OrdersTradesSteps.backWithResult(search, screen);
        assertTrue(LoginSteps.waitFor(() -> !OrdersTradesSteps.rows(screen, R.id.trades_list).contains("ALPHA")));
        String rows = OrdersTradesSteps.waitForRow(screen, R.id.trades_list, "EUR.USD");
        assertTrue(rows, rows.contains("ES|"));

        OrdersTradesSteps.tapRow(screen, R.id.trades_list, "EUR.USD");
        TradeDetailsActivity details = LoginSteps.next(screen, TradeDetailsActivity.class);
        assertTrue(LoginSteps.waitFor(() -> OrdersTradesSteps.texts(details).contains("IDEALPRO")));
        List<String> texts = OrdersTradesSteps.texts(details);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Action", "Sell", "Size", "20000", "Price", "1.08", "Exchange", "IDEALPRO")));

        // the device turns: the screen is built again and still shows the trade
        TradeDetailsActivity turned = LoginSteps.rotate(details);
        assertTrue(LoginSteps.waitFor(() -> OrdersTradesSteps.texts(turned).containsAll(java.util.Arrays.asList("Sell", "20000", "1.08", "IDEALPRO"))));
    }

    /**
     * A EUR.USD fill at 1.08415 reads with its five decimals on the Trades tab, as the pair's quotes keep them,
     * whole on a 411dp phone, and so does its exchange, IDEALPRO.
     */
    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp")
    public void aCurrencyPairsFillKeepsItsDecimals() {
        BrokerageState state = server.state();
        state.fill(state.addOrder("U1000001", "2001@IDEALPRO", 'B', 20000, 1.08415), 1.08415);
        OrdersTradesActivity screen = OrdersTradesSteps.open(1);
        String row = OrdersTradesSteps.waitForRow(screen, R.id.trades_list, "EUR.USD", "Buy", "20000", "IDEALPRO");
        assertTrue(row, row.contains("1.08415"));
        android.view.View list = screen.findViewById(R.id.trades_list);
        assertEquals(0, ((android.widget.TextView) atws.activity.quotes.QuoteSteps.find(list, "1.08415")).getLayout().getEllipsisCount(0));
        // its Exchange cell whole too
        assertEquals(0, ((android.widget.TextView) atws.activity.quotes.QuoteSteps.find(list, "IDEALPRO")).getLayout().getEllipsisCount(0));
    }
}
