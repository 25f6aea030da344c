package atws.activity.orders;

import static org.junit.Assert.*;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.liveorders.OrdersTradesSteps;
import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/**
 * A working order's ticket, opened from its row in contract details: its price modified (the ticket then describes
 * the order with its new price, once, beside the quote), the order cancelled, and
 * all the account's orders cancelled from the ticket's menu, each cancel with the manual time alice's account asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ModifyCancelJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The shown dialog's OK (the manual cancel time as proposed, a question's Yes). */
    private static void ok() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(android.R.id.button1).performClick();
        LoginSteps.idle();
    }

    @Test public void modifyTheWorkingOrderThenCancelItThenCancelAll() {
        BrokerageState state = server.state();
        BrokerageState.Order order = state.addOrder("U1000001", "1001@SMART", 'B', 25, 99.00);
        BrokerageState.Order second = state.addOrder("U1000001", "1001@SMART", 'B', 10, 95.00);
        BrokerageState.Order third = state.addOrder("U1000001", "1002@SMART", 'B', 40, 40.00);

        ContractDetailsActivity2 details = (ContractDetailsActivity2) ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        OrderEditActivity ticket = modifyTicket(details, "BUY 25 LMT 99.00");

        // modify: the new limit price reaches the server; the ticket stays on the order, which it can cancel
        SearchSteps.waitForText(ticket, R.id.oe_limit_price_row, "99.00");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "98.50");
        OrderTicketSteps.slide(ticket, R.id.SliderTransmitModify);
        assertTrue(LoginSteps.waitFor(() -> order.price == 98.50));
        // the ticket describes the order as it is now, once, beside the contract's quote (bid 99.95, ask 100.05)
        android.widget.TextView description = ticket.findViewById(R.id.pricePanel).findViewById(R.id.descriptionS);
        assertTrue(description.getText().toString(), LoginSteps.waitFor(() -> "ALPHA Alpha Industries BUY 25 LMT 98.50".equals(description.getText().toString())));
        SearchSteps.waitForText(ticket, R.id.pricePanel, "99.95");
        SearchSteps.waitForText(ticket, R.id.pricePanel, "100.05");
        assertEquals("Submitted", order.status);
        assertEquals(25, order.quantity, 0);
        assertTrue(LoginSteps.waitFor(() -> ticket.findViewById(R.id.SliderCancel).isShown()));

        // cancel it, at the time proposed
        long before = System.currentTimeMillis();
        OrderTicketSteps.slide(ticket, R.id.SliderCancel);
        ok();
        assertTrue(LoginSteps.waitFor(() -> "Cancelled".equals(order.status)));
        assertNotNull(order.manualCancelTime);
        assertTrue(Math.abs(order.manualCancelTime - before) < 24 * 3600 * 1000L);
        assertEquals("Submitted", second.status);

        // cancel all from the ticket's menu: a question, then the manual time
        ticket.findViewById(R.id.vertical_ellipsis_icon_id).performClick();
        LoginSteps.idle();
        SearchSteps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel All Orders");
        ok();
        ok();
        assertTrue(LoginSteps.waitFor(() -> "Cancelled".equals(second.status) && "Cancelled".equals(third.status)));
        assertNotNull(second.manualCancelTime);
        assertEquals(second.manualCancelTime, third.manualCancelTime);
    }

    /** A GTC order's ticket shows its time in force, and a modify of its price alone keeps it GTC at the stand-in. */
    @Test public void aGtcOrdersPriceOnlyModifyReachesTheStandInAsGtc() {
        BrokerageState.Order order = server.state().addOrder("U1000001", "1001@SMART", 'S', 40, 131.20);
        order.tif = "GTC";

        ContractDetailsActivity2 details = (ContractDetailsActivity2) ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        OrderEditActivity ticket = modifyTicket(details, "SELL 40 LMT 131.20");
        SearchSteps.waitForText(ticket, R.id.oe_limit_price_row, "131.20");
        SearchSteps.waitForText(ticket, R.id.oe_tif_row, "GTC");

        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "131.10");
        OrderTicketSteps.slide(ticket, R.id.SliderTransmitModify);
        assertTrue(LoginSteps.waitFor(() -> order.price == 131.10));
        assertEquals("GTC", order.tif);
    }

    /** The X beside Transmit Modify puts the order's own values back, with nothing pending: Cancel order. */
    @Test public void theModifyTicketsXPutsTheOrdersValuesBack() {
        server.state().addOrder("U1000001", "1001@SMART", 'B', 9, 99.35);
        ContractDetailsActivity2 details = (ContractDetailsActivity2) ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        OrderEditActivity ticket = modifyTicket(details, "BUY 9 LMT 99.35");
        SearchSteps.waitForText(ticket, R.id.oe_limit_price_row, "99.35");
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "11");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "99.42");
        assertTrue(ticket.findViewById(R.id.ButtonTransmitCancel).isShown());
        ticket.findViewById(R.id.ButtonTransmitCancel).performClick();
        LoginSteps.idle();
        assertEquals("9", OrderTicketSteps.value(ticket, R.id.oe_quantity_row));
        assertEquals("99.35", OrderTicketSteps.value(ticket, R.id.oe_limit_price_row));
        assertTrue("no Cancel order after the X", ticket.findViewById(R.id.SliderCancel).isShown());
    }

    /**
     * With Order Status After Submit off the ticket stays on the order it placed: once its status came it
     * offers Cancel order, and again after a modify sent from it.
     */
    @Test public void theTicketKeptAfterItsTransmitOffersCancelOrder() {
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        ticket.findViewById(R.id.vertical_ellipsis_icon_id).performClick();
        LoginSteps.idle();
        SearchSteps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Show Order Status After Submit");
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "13");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "99.10");
        OrderTicketSteps.pick(ticket.findViewById(R.id.TextViewTifValue), "GTC");
        OrderTicketSteps.transmit(ticket);
        assertTrue(LoginSteps.waitFor(() -> server.state().orders().size() == 1));
        BrokerageState.Order order = server.state().orders().get(0);
        assertTrue("no Cancel order on the kept ticket", LoginSteps.waitFor(() -> ticket.findViewById(R.id.SliderCancel).isShown()));

        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "99.15");
        OrderTicketSteps.slide(ticket, R.id.SliderTransmitModify);
        assertTrue(LoginSteps.waitFor(() -> order.price == 99.15));
        assertTrue("no Cancel order after the modify", LoginSteps.waitFor(() -> ticket.findViewById(R.id.SliderCancel).isShown()));
        assertFalse(ticket.isFinishing());
    }

    /** The working order's row in contract details tapped, then Modify order: its ticket. */
    private static OrderEditActivity modifyTicket(ContractDetailsActivity2 details, String row) {
        OrdersTradesSteps.waitForRow(details, R.id.live_orders_list, row);
        OrdersTradesSteps.tapRow(details, R.id.live_orders_list, row);
        ShadowDialog.getLatestDialog().findViewById(R.id.modify_order).performClick();
        return LoginSteps.waitForActivity(details, OrderEditActivity.class);
    }

    /** More Details' rows not yet laid out, or laid out over another, by their labels ("" when each has its own place). */
    private static String overlapping(android.app.Activity post) {
        java.util.List<android.view.View> rows = new java.util.ArrayList<>();
        for (int id : new int[] {R.id.order_fields_column_1, R.id.order_fields_column_2, R.id.order_fields_column_3}) {
            android.view.ViewGroup column = post.findViewById(id);
            for (int i = 0; i < column.getChildCount(); i++) {
                rows.add(column.getChildAt(i));
            }
        }
        java.util.List<android.graphics.Rect> places = new java.util.ArrayList<>();
        java.util.List<CharSequence> labels = new java.util.ArrayList<>();
        StringBuilder found = new StringBuilder(rows.size() < 4 ? "fewer than 4 rows " : "");
        for (android.view.View row : rows) {
            int[] at = new int[2];
            row.getLocationInWindow(at);
            android.graphics.Rect place = new android.graphics.Rect(at[0], at[1], at[0] + row.getWidth(), at[1] + row.getHeight());
            CharSequence label = ((android.widget.TextView) row.findViewById(R.id.label)).getText();
            if (place.isEmpty()) {
                found.append(label).append(" not laid out ");
            }
            for (int i = 0; i < places.size(); i++) {
                if (android.graphics.Rect.intersects(place, places.get(i))) {
                    found.append(label).append(" over ").append(labels.get(i)).append(' ');
                }
            }
            places.add(place);
            labels.add(label);
        }
        return found.toString();
    }

    /**
     * A EUR.USD order at five decimals reads with them on its status screen (the order, More Details) and in the
     * ticket its Modify opens; a change of the quantity alone leaves the order's price at the stand-in. More Details' rows
     * each read on their own on a 411dp phone.
     */
    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp")
    public void aCurrencyPairsOrderKeepsItsPriceThroughAQuantityModify() {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("EUR.USD");
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "20000");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "1.08415");
        OrderTicketSteps.transmit(ticket);
        PostTradeExperienceActivity post = OrderTicketSteps.postTrade(ticket);
        BrokerageState.Order order = server.state().order(post.getIntent().getLongExtra("atws.act.order.orderId", -1));
        assertEquals(1.08415, order.price, 0);
        SearchSteps.waitForText(post, R.id.order_description, "BUY 20000 LMT 1.08415");
        post.findViewById(R.id.more_details_button).performClick();
        SearchSteps.waitForText(post, R.id.more_details_panel, "1.08415");
        // each of its rows (Action, Quantity, Order Type, Limit Price, ...) laid out in a place of its own
        assertTrue(overlapping(post), LoginSteps.waitFor(() -> overlapping(post).isEmpty()));
        post.findViewById(R.id.modify_order_button).performClick();
        OrderEditActivity modify = LoginSteps.waitForActivity(post, OrderEditActivity.class);
        SearchSteps.waitForText(modify, R.id.oe_limit_price_row, "1.08415");
        OrderTicketSteps.type(modify, R.id.oe_quantity_row, "25000");
        OrderTicketSteps.slide(modify, R.id.SliderTransmitModify);
        assertTrue(LoginSteps.waitFor(() -> order.quantity == 25000));
        assertEquals(1.08415, order.price, 0);
    }
}
