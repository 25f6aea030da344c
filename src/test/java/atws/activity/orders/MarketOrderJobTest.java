package atws.activity.orders;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuoteSteps;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/**
 * A market order, chosen in the ticket's simplified view (its order type tabs), fills at the quote; the post-trade
 * screen opens for the filled order and shows its quantity and its fill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class MarketOrderJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void aMarketBuyFillsAndThePostTradeScreenOpensForIt() {
        server.state().setPreset("alice", "{\"TIF\":\"GTC\"}"); // the user's preset time in force
        atws.activity.quotes.QuotesActivity main = NavSteps.mainScreen();
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer(main, "ALPHA");
        List<String> before = orderFeeds();
        ticket.findViewById(R.id.vertical_ellipsis_icon_id).performClick(); // the menu's Show More Options: the fewer ones
        LoginSteps.idle();
        SearchSteps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Show More Options");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // some parameters go: OK
        LoginSteps.idle();
        assertFalse(ticket.findViewById(R.id.oe_order_type_row).isShown());
        assertFalse(ticket.findViewById(R.id.oe_tif_row).isShown());
        SearchSteps.tap(ticket.findViewById(R.id.oe_order_type_tabs), "Market Order");
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "10");
        OrderTicketSteps.transmit(ticket);

        PostTradeExperienceActivity post = OrderTicketSteps.postTrade(ticket);
        BrokerageState.Order order = server.state().order(post.getIntent().getLongExtra("atws.act.order.orderId", -1));
        assertEquals("MKT", order.type);
        assertEquals(10, order.quantity, 0);
        assertEquals("Filled", order.status);
        assertEquals(100.05, order.avgPrice, 0); // ALPHA's ask
        SearchSteps.waitForText(post, R.id.order_status_panel, "Filled");
        SearchSteps.waitForText(post, R.id.order_fill_quantity, "10/10 @ 100.05"); // its fills
        post.findViewById(R.id.more_details_button).performClick();
        SearchSteps.waitForText(post, R.id.more_details_panel, "Buy 10"); // its quantity
        assertEquals("GTC", order.tif);
        SearchSteps.waitForText(post, R.id.more_details_panel, "Good-Til-Canceled"); // its time in force

        // leaving the screen stops its order feeds at the stand-in
        List<String> feeds = orderFeeds();
        feeds.removeAll(before);
        assertFalse(feeds.isEmpty());
        post.onBackPressed();
        LoginSteps.back(post, main);
        assertTrue(LoginSteps.waitFor(() -> Collections.disjoint(feeds, orderFeeds())));
        // the fill is a trade at its price: the watchlist shows it as ALPHA's last (100.05, 1.55 over the close)
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "ALPHA", "1.55"));
        assertEquals("100.05", QuoteSteps.row(main, "ALPHA").get(1));
    }

    /** The ids of the live orders feeds the stand-in streams. */
    private List<String> orderFeeds() {
        List<String> ids = new ArrayList<>();
        for (BrokerageServer.Session s : server.sessions()) {
            s.subscriptions().forEach((id, what) -> {
                if ("list:ol".equals(what)) {
                    ids.add(id);
                }
            });
        }
        return ids;
    }
}
