package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderTicketSteps;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import atws.chart.ChartSteps;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.PriceLineType;
import atws.shared.persistent.PersistentSettings;
import atws.shared.chart.ChartView;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ChartTraderJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    private static void touch(ChartView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        LoginSteps.idle();
    }

    /** The line dragged 30 px down: the price it was dropped at. */
    static double dragDown(ChartView view, ChartTraderLine line) {
        float x = line.getHitRect().centerX();
        float y = line.getHitRect().centerY();
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y + 30);
        touch(view, MotionEvent.ACTION_UP, x, y + 30);
        return line.getEffectivePrice();
    }

    /** Taps the ticket's chart tab: the chart slides over the ticket, shown. */
    private static void openChart(OrderEditActivity ticket, android.view.View pane) {
        ticket.findViewById(R.id.chart_trader_btn).performClick();
        int[] at = new int[2];
        assertTrue(atws.activity.menu.NavSteps.frames(ticket, () -> {
            pane.getLocationInWindow(at);
            return at[0] == 0;
        }));
        atws.activity.menu.NavSteps.frames(ticket, () -> false); // the slide settles
        assertTrue(pane.isShown() && ChartSteps.chart(ticket).isShown());
    }

    /**
     * ALPHA's chart in its details shows the working buy order's price line; dragged down, the order's ticket opens
     * at the price the line was dropped at, and the modified order works at that limit at the server.
     */
    @Test public void aWorkingBuyOrdersLineDraggedChangesItsLimit() {
        BrokerageState.Order order = server.state().addOrder("U1000001", "1001@SMART", 'B', 10, 99.50);
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        ChartTraderLine[] line = new ChartTraderLine[1];
        ChartSteps.bars(details, b -> {
            for (ChartTraderLine l : b.getBuilder().getTrader().getLinesCopy()) {
                if (l.getOrderId() != null && l.getOrderId() == order.id && l.getHitRect().height() > 0) {
                    line[0] = l;
                }
            }
            return line[0] != null;
        });
        assertEquals(99.50, line[0].getEffectivePrice(), 0.001);

        double dropped = dragDown(ChartSteps.chart(details), line[0]);
        assertTrue("dropped at " + dropped, dropped < 99.50);

        OrderEditActivity ticket = LoginSteps.waitForActivity(details, OrderEditActivity.class);
        String limit = String.format(java.util.Locale.US, "%.2f", dropped);
        SearchSteps.waitForText(ticket, R.id.oe_limit_price_row, limit);
        OrderTicketSteps.slide(ticket, R.id.SliderTransmitModify);
        assertTrue(LoginSteps.waitFor(() -> Math.abs(order.price - dropped) < 0.001));
        assertEquals("Submitted", order.status);
    }

    /** ALPHA's chart in its details shows a working trailing stop order's line and the user's price alert on ALPHA. */
    @Test public void aTrailingStopsLineAndTheAlertsShowWhenTheChartOpens() {
        BrokerageState.Order trail = server.state().addOrder("U1000001", "1001@SMART", 'S', 10, 0);
        trail.type = "TRAIL";
        trail.auxPrice = 2;
        server.alerts().add("alice", "U1000001", "Alpha up", "1001@SMART", ">=", 104.5);
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        ChartTraderLine[] line = new ChartTraderLine[2];
        ChartSteps.bars(details, b -> {
            for (ChartTraderLine l : b.getBuilder().getTrader().getLinesCopy()) {
                if (l.getOrderId() != null && l.getOrderId() == trail.id && l.getHitRect().height() > 0) {
                    line[0] = l;
                } else if (l.getLineType() == PriceLineType.alert) {
                    line[1] = l;
                }
            }
            return line[0] != null && line[1] != null;
        });
        assertEquals(104.5, line[1].getEffectivePrice(), 0.001);
    }

    /**
     * With the chart trader on (its switch), the ticket opens with its chart aside (its tab at the right edge); a tap on
     * the tab slides the chart over the ticket, shown at once on the new ticket; back slides it aside; with a
     * limit price typed it shows the working sell order's line (faded) and the new limit order's line; the new order's
     * line dragged down sets the ticket's limit price.
     */
    @Test public void theTicketsChartShowsTheOrdersAndItsLineSetsThePrice() {
        PersistentSettings.instance.putBoolean("FEATURE.ChartTrader", true); // the chart trader's switch (no server bit sets it)
        BrokerageState.Order working = server.state().addOrder("U1000001", "1001@SMART", 'S', 6, 101.35);
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        android.view.View pane = ticket.findViewById(R.id.sliding_right);
        android.view.View panel = ticket.findViewById(R.id.sliding_panel);
        // the ticket shows, the chart's tab at its right edge
        int[] at = new int[2];
        java.util.function.BooleanSupplier aside = () -> {
            pane.getLocationInWindow(at);
            return pane.isShown() && pane.getWidth() > 0 && at[0] > panel.getWidth() / 2 && at[0] < panel.getWidth();
        };
        assertTrue(atws.activity.menu.NavSteps.frames(ticket, aside));
        openChart(ticket, pane);
        ChartSteps.bars(ticket, b -> b.getBuilder().getBarCount() > 0);
        ticket.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(atws.activity.menu.NavSteps.frames(ticket, aside));

        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "99.50");
        openChart(ticket, pane);
        assertEquals(0f, pane.findViewById(R.id.overlay).getAlpha(), 0); // the chart not greyed
        ChartTraderLine[] line = new ChartTraderLine[2];
        ChartSteps.bars(ticket, b -> {
            for (ChartTraderLine l : b.getBuilder().getTrader().getLinesCopy()) {
                if (l.getLineType() == PriceLineType.price && Math.abs(l.getEffectivePrice() - 99.50) < 0.001 && l.getHitRect().height() > 0) {
                    line[0] = l;
                } else if (l.getOrderId() != null && l.getOrderId() == working.id) {
                    line[1] = l;
                }
            }
            return line[0] != null && line[1] != null;
        });
        assertTrue(line[1].isFaded());
        assertEquals(101.35, line[1].getEffectivePrice(), 0.001);

        double dropped = dragDown(ChartSteps.chart(ticket), line[0]);
        assertTrue("dropped at " + dropped, dropped < 99.50);
        SearchSteps.waitForText(ticket, R.id.oe_limit_price_row, String.format(java.util.Locale.US, "%.2f", dropped));
    }

    /**
     * With the chart trader on, a turned ticket shows its chart where the user left it: KITE's buy (35 @ 60.85)
     * with the chart slid over it, over it again, and back puts it aside; LARK's sell (300 @ 7.48) with it aside, aside.
     * The drawer is locked shut while the chart covers the turned ticket (turned twice), open to a swipe while
     * it is aside.
     */
    @Test public void aTurnedTicketsChartStaysWhereTheUserLeftIt() {
        PersistentSettings.instance.putBoolean("FEATURE.ChartTrader", true);
        server.state().addContract(new BrokerageState.Contract("7001@SMART", "KITE", "Kite Aviation", "STK", "SMART", 60.80, 60.90, 60.85, 60.10));
        server.state().addContract(new BrokerageState.Contract("7002@SMART", "LARK", "Lark Mining", "STK", "SMART", 7.47, 7.49, 7.48, 7.52));
        Activity details = details(SearchSteps.fromToolbar(), "KITE", "60.80");
        OrderEditActivity kite = turnedTicket(details, R.id.btn_buy, "35", "60.85", true);
        assertTrue(chartAt(kite, true) && drawerLocked(kite, true));
        kite = OrderTicketSteps.ready(LoginSteps.rotate(kite));
        assertTrue(chartAt(kite, true) && drawerLocked(kite, true));
        ticketBack(kite);
        assertTrue(chartAt(kite, false) && drawerLocked(kite, false));
        ticketBack(kite);
        assertTrue(LoginSteps.waitFor(kite::isFinishing));
        LoginSteps.back(kite, details);
        details = details(SearchSteps.searchFrom((atws.activity.base.BaseActivity<?>) details), "LARK", "7.47");
        OrderEditActivity lark = turnedTicket(details, R.id.btn_sell, "300", "7.48", false);
        assertTrue(chartAt(lark, false) && drawerLocked(lark, false));
    }

    /**
     * With the chart trader on, NAUT's ticket (a bond's: the chart trader takes no bonds) has no chart beside
     * it, and is drawn across the whole width: its title bar reaches the right edge, and stays so.
     */
    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aBondsTicketWithNoChartIsDrawnAcrossTheWholeWidth() {
        PersistentSettings.instance.putBoolean("FEATURE.ChartTrader", true);
        Activity details = ContractDetailsJobTest.openBond(SearchSteps.fromToolbar(), "NAUT");
        details.findViewById(R.id.btn_buy).performClick();
        OrderEditActivity ticket = OrderTicketSteps.ready(LoginSteps.next(details, OrderEditActivity.class));
        android.view.View decor = ticket.getWindow().getDecorView();
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        int[] at = new int[2];
        java.util.function.BooleanSupplier whole = () -> {
            decor.draw(new android.graphics.Canvas(drawn));
            ticket.getTwsToolbar().getLocationInWindow(at);
            return ticket.findViewById(R.id.sliding_right).getVisibility() == android.view.View.GONE
                && drawn.getPixel(decor.getWidth() - 1, at[1] + 1) == drawn.getPixel(0, at[1] + 1); // the title bar's colour at both edges
        };
        assertTrue(atws.activity.menu.NavSteps.frames(ticket, whole) && !atws.activity.menu.NavSteps.frames(ticket, () -> !whole.getAsBoolean()));
    }

    /** Whether the drawer is locked shut (a swipe from the left edge doesn't open it) or not. */
    private static boolean drawerLocked(OrderEditActivity ticket, boolean locked) {
        androidx.drawerlayout.widget.DrawerLayout drawer = ticket.navigationDrawer().getDrawerLayout();
        return atws.activity.menu.NavSteps.frames(ticket, () -> (drawer.getDrawerLockMode(android.view.Gravity.START)
            == androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED) == locked);
    }

    private static Activity details(atws.activity.selectcontract.QueryContractActivity search, String symbol, String bid) {
        SearchSteps.type(search, symbol.substring(0, 2));
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, symbol);
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), symbol);
        Activity details = LoginSteps.waitForActivity(search, ContractDetailsJobTest.screen());
        SearchSteps.waitForText(details, R.id.pricePanel, bid);
        return details;
    }

    /** The details' button (Buy, Sell) opens the ticket; the quantity and limit price typed, the chart slid over it or left aside, it turns. */
    private static OrderEditActivity turnedTicket(Activity details, int button, String quantity, String price, boolean over) {
        details.findViewById(button).performClick();
        OrderEditActivity ticket = OrderTicketSteps.ready(LoginSteps.next(details, OrderEditActivity.class));
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, quantity);
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, price);
        if (over) {
            openChart(ticket, ticket.findViewById(R.id.sliding_right));
        }
        assertTrue(chartAt(ticket, over));
        return OrderTicketSteps.ready(LoginSteps.rotate(ticket));
    }

    /** Whether the ticket's chart shows over it (at its left edge) or aside (only its tab in, at the right edge). */
    private static boolean chartAt(OrderEditActivity ticket, boolean over) {
        android.view.View pane = ticket.findViewById(R.id.sliding_right);
        android.view.View panel = ticket.findViewById(R.id.sliding_panel);
        int[] at = new int[2];
        java.util.function.BooleanSupplier there = () -> {
            pane.getLocationInWindow(at);
            return pane.isShown() && pane.getWidth() > 0 && (over ? at[0] == 0 : at[0] > panel.getWidth() / 2 && at[0] < panel.getWidth());
        };
        return atws.activity.menu.NavSteps.frames(ticket, there) && !atws.activity.menu.NavSteps.frames(ticket, () -> !there.getAsBoolean()); // and stays
    }

    private static void ticketBack(OrderEditActivity ticket) {
        ticket.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    }
}
