/*
 * Drives a future's Futures Spread screen against the test's brokerage server, which is started
 * before each test and ended after it. The June future's contract details open the spread list,
 * whose quotes are derived from the legs' prices. A chosen spread opens its own contract details,
 * whose quote follows a leg's price change. A sell order typed on its ticket is then checked on
 * the server's kept order: the combo's conidEx, side, quantity and status.
 */
package atws.activity.futurespread;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderTicketSteps;
import atws.activity.selectcontract.DerivativesAndFilterJobTest;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;
import stubs.brokerage.WatchlistHandler;

/** A future's calendar spreads from its contract details' Futures Spread: one chosen and sold reaches the server as a combo of its legs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class FutureSpreadJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void aSpreadChosenIsOrderedAsAComboOfItsLegs() throws Exception {
        // Opened through the derivatives job's steps; the Futures Spread extra only shows once the
        // details are loaded, so the wait comes before the click.
        Activity future = DerivativesAndFilterJobTest.juneFuture();
        assertTrue(LoginSteps.waitFor(() -> future.findViewById(R.id.extra_future_spread).isShown()));
        future.findViewById(R.id.extra_future_spread).performClick();
        FutureSpreadActivity spreads = LoginSteps.next(future, FutureSpreadActivity.class);
        // The screen's texts are joined in order, so the prefix check proves the title is the
        // first text shown.
        String screen = String.join("|", SearchSteps.texts(spreads.getWindow().getDecorView()));
        assertTrue(screen, screen.startsWith("Futures Spread|"));
        // June bought against March and September sold, quoted from the legs: 5060 - 5010.50 / 5060.50 - 5010, ...
        SearchSteps.waitForText(spreads, R.id.spread_list, "ES JUN 18 '26 - MAR 20 '26\n49.50 / 50.50");
        SearchSteps.waitForText(spreads, R.id.spread_list, "ES JUN 18 '26 - SEP 18 '26\n-50.50 / -49.50");
        ListView list = spreads.findViewById(R.id.spread_list);
        // Row 1 is the June against September spread, the second of the two quotes awaited above.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity details = LoginSteps.next(spreads, ContractDetailsJobTest.screen());
        SearchSteps.waitForText(details, R.id.pricePanel, "-50.50");
        OrderTicketSteps.openAndLeave(details, R.id.btn_buy);
        // September moves: the spread's quote follows its leg (5060 - 5100.50 / 5060.50 - 5100), also after its ticket was left
        WatchlistHandler.of(server).setQuote("3003@CME", 5100.00, 5100.50, 5100.25);
        // The panel waits for the new bid, 5060 - 5100.50 = -40.50; the ask side would be 5060.50
        // - 5100 = -39.50.
        SearchSteps.waitForText(details, R.id.pricePanel, "-40.50");

        details.findViewById(R.id.btn_sell).performClick();
        OrderEditActivity ticket = OrderTicketSteps.ready(LoginSteps.next(details, OrderEditActivity.class));
        String shown = String.join("|", SearchSteps.texts(ticket.getWindow().getDecorView()));
        // The ticket names the spread by its legs, one June bought and one September sold, and the
        // list's JUN - SEP name must not appear anywhere on it.
        assertTrue(shown, shown.contains("|ES +1 JUN 18 '26, -1 SEP 18 '26 |") && !shown.contains("ES JUN 18 '26 - SEP")); // named once
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "2");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "-38.00");
        OrderTicketSteps.transmit(ticket);
        // The order is looked up on the server by the id the ticket shows after it was
        // transmitted.
        BrokerageState.Order order = server.state().order(OrderTicketSteps.postTradeOrderId(ticket));
        // The combo's conidEx gives each leg's conid with its ratio: June 3002 at +1 and September
        // 3003 at -1, on CME.
        assertEquals("3002/1;3003/-1@CME", order.conidEx);
        assertEquals('S', order.side);
        // The quantity is a floating value, so it is compared with zero tolerance against the 2
        // typed.
        assertEquals(2, order.quantity, 0);
        assertEquals("Submitted", order.status); // above the spread's bid: working
    }
}
