/*
 * Robolectric tests that drive the order ticket against a stub brokerage server, started fresh for
 * each test, through the shared OrderTicketSteps, LoginSteps and SearchSteps helpers. Each test
 * opens a ticket, fills its rows, slides Transmit, then checks either the dialog the ticket showed
 * or the order the stub recorded in its state. Dialog checks call ShadowDialog.reset() first, so
 * the latest dialog can only be one raised after that point. A turned ticket is a new instance
 * returned by LoginSteps.rotate, and every later step must act on that instance.
 */
package atws.activity.orders;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/**
 * The order ticket's editors: the user's preset fills them, they refuse bad input with their messages,
 * a price by the contract's own tick, and each order type shows its own rows, whose values reach the server: a trailing
 * stop's amount and unit, a stop limit's trigger price (with a time in force picked in its row), a relative order's
 * offset in percent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class OrderEditorsJobTest {
    /**
     * The stub the ticket talks to; tests read its recorded orders and set presets through its
     * state.
     */
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        // Runs before each test, so no order or preset from one test is seen by the next.
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        // Runs after each test, failed ones included, and shuts the server started in setUp.
        LoginSteps.end(server);
    }

    @Test public void thePresetFillsTheTicket() {
        // The preset must be stored for alice before the ticket opens; the assertions below tie
        // each key to its row: quantity 40, time in force GTC, and the outside-regular-hours
        // switch checked.
        server.state().setPreset("alice", "{\"OT\":\"LMT\",\"QTY\":\"40\",\"TIF\":\"GTC\",\"ORTH\":true}");
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        assertEquals("40", OrderTicketSteps.value(ticket, R.id.oe_quantity_row)); // the rules alone: 100
        // The row's texts are joined with "|" so one contains check finds GTC, whichever child
        // view shows it.
        String shown = String.join("|", SearchSteps.texts(ticket.findViewById(R.id.oe_tif_row)));
        assertTrue(shown, shown.contains("GTC")); // the rules alone: DAY
        assertTrue(((CompoundButton) ticket.findViewById(R.id.oe_outside_rth)).isChecked());
    }

    @Test public void theEditorsRefuseNoQuantityAndAPriceOffTheTick() {
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        // An empty quantity and a price with a third decimal make two checks fail at once; both
        // messages must appear in the one dialog.
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "99.505");
        // Clears the recorded dialog so the wait below passes only for a dialog raised by this
        // transmit.
        ShadowDialog.reset();
        OrderTicketSteps.transmit(ticket);
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog d = ShadowDialog.getLatestDialog();
        String shown = String.join("|", SearchSteps.texts(d.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("Enter a quantity greater than zero."));
        // 99.505 / 0.01 = 9950.5, not a whole number of ticks, so it is refused; the message
        // quotes the price as typed.
        assertTrue(shown, shown.contains("The price 99.505 is not a multiple of the price increment 0.01")); // as typed
        // A refused transmit sends nothing to the server.
        assertTrue(server.state().orders().isEmpty());
        // the refused slide brought the slider back: the next slide is refused again
        d.findViewById(android.R.id.button1).performClick();
        // Reset again, so the second wait proves a new refusal dialog rather than seeing the one
        // just dismissed.
        ShadowDialog.reset();
        OrderTicketSteps.transmit(ticket);
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test public void aRefusedPriceIsReplacedByTheShownOneTyped() {
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "99.505");
        ShadowDialog.reset();
        OrderTicketSteps.transmit(ticket);
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // After the refusal is dismissed the row holds a different, rounded price; typing that
        // value back must pass validation and reach the server unchanged.
        String shown = OrderTicketSteps.value(ticket, R.id.oe_limit_price_row);
        assertNotEquals("99.505", shown); // rounded to the contract's decimals
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, shown);
        OrderTicketSteps.transmit(ticket);
        assertTrue(LoginSteps.waitFor(() -> !server.state().orders().isEmpty()));
        assertEquals(Double.parseDouble(shown), server.state().orders().get(0).price, 0);
    }

    /** A Limit Price that took a value is tapped (a finger's touch) and typed into again, also after a turn. */
    @Test public void aPriceTakenIsTappedAndTypedAgain() {
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        // The second tap-and-type must replace the first value rather than append to it, as the
        // 98.10 check shows.
        OrderTicketSteps.tapAndType(ticket, ticket.findViewById(R.id.oe_limit_price_row).findViewById(R.id.oe_row_value), "98.40");
        OrderTicketSteps.tapAndType(ticket, ticket.findViewById(R.id.oe_limit_price_row).findViewById(R.id.oe_row_value), "98.10");
        assertEquals("98.10", OrderTicketSteps.value(ticket, R.id.oe_limit_price_row));
        // Later steps use the returned ticket, not the reference from before the turn.
        OrderEditActivity turned = OrderTicketSteps.ready(LoginSteps.rotate(ticket));
        OrderTicketSteps.tapAndType(turned, turned.findViewById(R.id.oe_limit_price_row).findViewById(R.id.oe_row_value), "97.70");
        OrderTicketSteps.transmit(turned);
        assertTrue(LoginSteps.waitFor(() -> !server.state().orders().isEmpty()));
        assertEquals(97.70, server.state().orders().get(0).price, 0);
    }

    @Test public void aTrailingStopTakesItsAmountAndUnit() {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("ALPHA");
        OrderTicketSteps.orderType(ticket, "Trailing Stop");
        // Trailing Stop hides the limit price row and shows its own trailing and trigger editors.
        assertFalse(ticket.findViewById(R.id.oe_limit_price_row).isShown());
        assertEquals("", text(ticket, R.id.TriggerPriceEditor)); // no trigger yet: empty, not 0.0
        OrderTicketSteps.enter(ticket.findViewById(R.id.TrailingEditor), "0.35");
        OrderTicketSteps.enter(ticket.findViewById(R.id.TriggerPriceEditor), "50.30");
        assertEquals("0.35", text(ticket, R.id.TrailingEditor)); // as typed, on the tick
        assertEquals("50.30", text(ticket, R.id.TriggerPriceEditor));
        // The unit is picked after both amounts are typed and reaches the server as "%".
        OrderTicketSteps.pick(ticket.findViewById(R.id.TextViewTrailingUnitValue), "%");
        OrderTicketSteps.transmit(ticket);
        BrokerageState.Order order = server.state().order(OrderTicketSteps.postTradeOrderId(ticket));
        assertEquals("TRAIL", order.type);
        // The amount arrives as typed, 0.35, even with the % unit; the relative order below is
        // sent divided by 100 instead.
        assertEquals(0.35, order.trailingAmount, 0);
        assertEquals(50.30, order.auxPrice, 0);
        assertEquals("%", order.trailingUnit);
    }

    @Test public void aStopLimitTakesItsTriggerPriceAndTheTimeInForcePicked() {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("ALPHA");
        OrderTicketSteps.orderType(ticket, "Stop Limit");
        assertEquals("", text(ticket, R.id.TriggerPriceEditor)); // no stop price yet: empty, not 0.0
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "100.70");
        OrderTicketSteps.enter(ticket.findViewById(R.id.TriggerPriceEditor), "100.60");
        assertEquals("100.60", text(ticket, R.id.TriggerPriceEditor));
        OrderTicketSteps.pick(ticket.findViewById(R.id.TextViewTifValue), "GTC");
        OrderTicketSteps.transmit(ticket);
        BrokerageState.Order order = server.state().order(OrderTicketSteps.postTradeOrderId(ticket));
        // The stub records the stop limit under this type string, with the limit in price and the
        // stop in auxPrice.
        assertEquals("STP LMT", order.type);
        assertEquals(100.70, order.price, 0);
        assertEquals(100.60, order.auxPrice, 0); // as typed, not 100.60000000000001
        assertEquals("GTC", order.tif);
    }

    /** A Stop Limit GTC ticket turned before its transmit still sends its order type, time in force and stop price. */
    @Test public void aStopLimitTurnedKeepsItsTypeTimeInForceAndStop() {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("ALPHA");
        OrderTicketSteps.orderType(ticket, "Stop Limit");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "100.70");
        OrderTicketSteps.enter(ticket.findViewById(R.id.TriggerPriceEditor), "100.60");
        OrderTicketSteps.pick(ticket.findViewById(R.id.TextViewTifValue), "GTC");
        // The turn comes after every value is set and before the transmit, so each value must
        // survive the recreated ticket.
        OrderEditActivity turned = OrderTicketSteps.ready(LoginSteps.rotate(ticket));
        OrderTicketSteps.transmit(turned);
        BrokerageState.Order order = server.state().order(OrderTicketSteps.postTradeOrderId(turned));
        assertEquals("STP LMT", order.type);
        assertEquals("GTC", order.tif);
        assertEquals(100.60, order.auxPrice, 0);
    }

    /** A working order's modify ticket turned with nothing typed is no change: it offers Cancel order and Back closes it at once. */
    @Test public void aModifyTicketTurnedWithNothingTypedStillOffersCancelOrder() {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("ALPHA");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "98.20");
        OrderTicketSteps.transmit(ticket);
        PostTradeExperienceActivity post = OrderTicketSteps.postTrade(ticket);
        post.findViewById(R.id.modify_order_button).performClick();
        OrderEditActivity modify = LoginSteps.waitForActivity(post, OrderEditActivity.class);
        SearchSteps.waitForText(modify, R.id.oe_limit_price_row, "98.20");
        // No ready call here; the wait below gives the turned ticket time to show the order's
        // 98.20 again.
        OrderEditActivity turned = LoginSteps.rotate(modify);
        SearchSteps.waitForText(turned, R.id.oe_limit_price_row, "98.20");
        assertTrue("no Cancel order after the turn", LoginSteps.waitFor(() -> turned.findViewById(R.id.SliderCancel).isShown()));
        // Transmit Modify stays hidden because nothing typed differs from the working order.
        assertFalse("a Transmit Modify after the turn", turned.findViewById(R.id.SliderTransmitModify).isShown());
        ShadowDialog.reset();
        // Back is sent through onKeyDown, the ticket's key handling path, not through
        // onBackPressed.
        turned.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        LoginSteps.idle();
        Dialog asked = ShadowDialog.getLatestDialog();
        // Passes when no dialog is shown, or when the latest one does not ask "Are you sure"; only
        // an unsaved-change question fails it.
        assertFalse("Back asked", asked != null && asked.isShowing() && String.join("|", SearchSteps.texts(asked.getWindow().getDecorView())).contains("Are you sure"));
        assertTrue(LoginSteps.waitFor(turned::isFinishing));
    }

    /**
     * Reads a field's text as shown, so an unset trigger reads "" and can be told apart from a
     * value of 0.0.
     */
    private static String text(OrderEditActivity ticket, int field) {
        return ((android.widget.TextView) ticket.findViewById(field)).getText().toString();
    }

    @Test public void aRelativeOrderTakesItsOffsetInPercent() {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("ALPHA");
        OrderTicketSteps.orderType(ticket, "Relative");
        // Relative hides the trigger holder; its only extra input is the percent offset.
        assertFalse(ticket.findViewById(R.id.LinearLayoutTriggerHolder).isShown());
        OrderTicketSteps.enter(ticket.findViewById(R.id.RelPctEditor), "1.5");
        OrderTicketSteps.transmit(ticket);
        BrokerageState.Order order = server.state().order(OrderTicketSteps.postTradeOrderId(ticket));
        assertEquals("REL", order.type);
        // Typed 1.5 percent reaches the server as the fraction 0.015, so 1.5 / 100; the 1e-9
        // tolerance absorbs floating rounding of that division.
        assertEquals(0.015, order.offsetPercent, 1e-9);
    }

    /** GAMMA's order rules carry a price rule (a price magnifier): its ticket warns of it once, not when it opens again. */
    @Test public void aContractWithAPriceRuleWarnsOnce() {
        atws.activity.quotes.QuotesActivity main = atws.activity.menu.NavSteps.mainScreen();
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer(main, "GAMMA");
        // The exact warning text; the later check looks for this same string to prove it is not
        // shown again.
        String warning = "Cash quantity orders in USD are sent with the price magnifier 100.";
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && String.join("|", SearchSteps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())).contains(warning)));
        // No negative button is visible, so the warning is a notice that only OK closes.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).isShown()); // a notice: OK alone
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        LoginSteps.idle();
        // Back through the key path closes the ticket, then the helper waits for the main screen
        // to return.
        ticket.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(LoginSteps.waitFor(ticket::isFinishing));
        LoginSteps.back(ticket, main);
        // Reset so the check below sees only dialogs raised by reopening the GAMMA ticket.
        ShadowDialog.reset();
        OrderTicketSteps.fromDrawer(main, "GAMMA");
        // Passes with no dialog at all, or with a dialog that lacks the warning.
        assertTrue(ShadowDialog.getLatestDialog() == null || !String.join("|", SearchSteps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())).contains(warning));
    }

    @Test public void aCurrencyPairTakesItsOwnTick() {
        OrderEditActivity ticket = OrderTicketSteps.fromDrawer("EUR.USD");
        // Five decimals against the pair's 0.00005 tick: 1.08512 / 0.00005 = 21702.4, not whole,
        // so the ticket refuses it, though ALPHA's 0.01 tick would not apply here.
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "1.08512");
        ShadowDialog.reset();
        OrderTicketSteps.transmit(ticket);
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        String shown = String.join("|", SearchSteps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(shown, shown.contains("The price 1.08512 is not a multiple of the price increment 0.00005"));
    }
}
