package atws.activity.orders;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import atws.chart.ChartSteps;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.PriceLineType;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/**
 * The exit strategy: from the post-trade screen of a placed order, a
 * profit taker and a stop loss attached to it reach the server (routed SMART, with the order's time in force: the
 * user's preset's); their profit and loss show in the order's currency, and the screen closes once they are placed.
 * A held position's exit strategy starts from its contract details; its confirmation names the exit's side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ExitStrategyJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    private static String price(ExitStrategyActivity exit, int panel) {
        return ((TextView) exit.findViewById(panel).findViewById(R.id.price_value)).getText().toString();
    }

    /** Both attached orders switched on, once the screen shows their prices. */
    private static void attachBoth(ExitStrategyActivity exit) {
        assertTrue(LoginSteps.waitFor(() -> !price(exit, R.id.profit_taker).isEmpty() && !price(exit, R.id.stop_loss).isEmpty()));
        ((CompoundButton) exit.findViewById(R.id.profit_taker).findViewById(R.id.attach_order_switch)).setChecked(true);
        ((CompoundButton) exit.findViewById(R.id.stop_loss).findViewById(R.id.attach_order_switch)).setChecked(true);
        LoginSteps.idle();
    }

    /** Create Orders, then Submit in their preview (confirmation); what it showed. */
    private static String submit(ExitStrategyActivity exit) {
        ShadowDialog.reset();
        exit.findViewById(R.id.create_orders).performClick();
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        String shown = String.join("|", SearchSteps.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_button).performClick();
        return shown;
    }

    @Test public void aProfitTakerAndAStopLossAttachedReachTheServer() {
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "99.50");
        OrderTicketSteps.transmit(ticket);
        PostTradeExperienceActivity post = LoginSteps.waitForActivity(ticket, PostTradeExperienceActivity.class);
        assertTrue(LoginSteps.waitFor(() -> post.getSubscription().getOrderData().isValid()));
        post.findViewById(R.id.exit_strategy_btn).performClick();
        ExitStrategyActivity exit = LoginSteps.waitForActivity(post, ExitStrategyActivity.class);
        assertEquals("Exit strategy", ((TextView) exit.getTwsToolbar().getTitleView()).getText().toString());
        attachBoth(exit);
        // its chart shows the contract's bars
        assertEquals("1001@SMART", ChartSteps.bars(exit, b -> b.getBuilder().getBarCount() > 0).getBuilder().getData().getTask().getModel().getConidExchange());
        double profit = Double.parseDouble(price(exit, R.id.profit_taker));
        double loss = Double.parseDouble(price(exit, R.id.stop_loss));
        assertTrue(profit + " / " + loss, profit > 99.50 && loss < 99.50);
        // the chart's lines of the attached orders sit at their prices
        ChartSteps.bars(exit, b -> {
            boolean[] at = new boolean[2];
            for (ChartTraderLine l : b.getBuilder().getTrader().getLinesCopy()) {
                if (l.getLineType() == PriceLineType.attach_order) {
                    at[0] |= Math.abs(l.getEffectivePrice() - profit) < 0.001;
                    at[1] |= Math.abs(l.getEffectivePrice() - loss) < 0.001;
                }
            }
            return at[0] && at[1];
        });
        String pnl = ((TextView) exit.findViewById(R.id.profit_taker).findViewById(R.id.profit_loss_value)).getText().toString();
        assertTrue(pnl, pnl.endsWith(" USD"));

        submit(exit);

        List<BrokerageState.Order> orders = server.state().orders();
        assertTrue(LoginSteps.waitFor(() -> orders.size() == 3));
        BrokerageState.Order parent = orders.get(0);
        assertEquals(99.50, parent.price, 0);
        BrokerageState.Order taker = orders.get(1);
        BrokerageState.Order stop = orders.get(2);
        assertEquals(Long.valueOf(parent.id), taker.parentId);
        assertEquals(Long.valueOf(parent.id), stop.parentId);
        assertEquals('S', taker.side);
        assertEquals("LMT", taker.type);
        assertEquals(profit, taker.price, 0);
        assertEquals('S', stop.side);
        assertEquals("STP", stop.type);
        assertEquals(loss, stop.auxPrice, 0);
        assertEquals(25, stop.quantity, 0);
        assertEquals("GTC", parent.tif);
        for (BrokerageState.Order leg : new BrokerageState.Order[]{taker, stop}) {
            assertEquals("SMART", leg.exchange);
            assertEquals("GTC", leg.tif);
        }
        assertTrue(LoginSteps.waitFor(exit::isFinishing));
    }

    /**
     * From a held contract's details (alice: 100 ALPHA long; BETA made 40 short), Exit Strategy, both orders on: the
     * confirmation names the exit's side, and its two orders of that side close the position, each cancelling the other.
     */
    @Test public void aLongPositionsExitSellsIt() {
        exitPosition("ALPHA", 'S', 100);
    }

    @Test public void aShortPositionsExitBuysIt() {
        server.state().setPosition("U1000001", "1002@SMART", -40, 50);
        exitPosition("BETA", 'B', 40);
    }

    private void exitPosition(String symbol, char side, int quantity) {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, symbol.substring(0, 2));
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, symbol);
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), symbol);
        Activity details = LoginSteps.waitForActivity(search, ContractDetailsJobTest.screen());
        assertTrue(LoginSteps.waitFor(() -> details.findViewById(R.id.extra_exit_strategy).isShown()));
        details.findViewById(R.id.extra_exit_strategy).performClick();
        ExitStrategyActivity exit = LoginSteps.next(details, ExitStrategyActivity.class);
        attachBoth(exit);
        assertEquals("Profit:", ((TextView) exit.findViewById(R.id.profit_taker).findViewById(R.id.profit_loss_label)).getText().toString());
        String shown = submit(exit);
        assertTrue(shown, shown.contains("Quantity|" + (side == 'S' ? "Sell " : "Buy ") + quantity));
        List<BrokerageState.Order> orders = server.state().orders();
        assertTrue(LoginSteps.waitFor(() -> orders.size() == 2 && orders.get(0).ocaGroup != null && orders.get(1).ocaGroup != null));
        for (BrokerageState.Order leg : orders) {
            assertEquals(side, leg.side);
            assertEquals(quantity, leg.quantity, 0);
            assertNull(leg.parentId);
            assertEquals(orders.get(0).ocaGroup, leg.ocaGroup);
        }
    }
}
