package atws.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.orders.OrderEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.chart.ChartSteps;
import atws.chart.FullScreenChartActivity;
import atws.app.R;
import atws.shared.chart.ChartTraderLine;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class FullScreenChartJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The chart of ALPHA's details, tapped, opens on the whole screen with the bar size chosen; a tap goes back; it opens again. */
    @Test public void theFullScreenChartOpensWithTheSameBarSizeAndGoesBack() {
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        ChartSteps.bars(details, b -> b.getBuilder().getBarCount() > 0);
        ChartSteps.selectTab(details, "1h");
        ChartSteps.bars(details, b -> "1h".equals(b.getBuilder().getData().getTask().getBarSizeKey()));

        ChartSteps.chart(details).performClick();
        FullScreenChartActivity full = LoginSteps.waitForActivity(details, FullScreenChartActivity.class);
        ChartSteps.bars(full, b -> "1h".equals(b.getBuilder().getData().getTask().getBarSizeKey()));

        ChartSteps.chart(full).performClick();
        assertTrue(full.isFinishing());
        LoginSteps.back(full, details);
        ChartSteps.bars(details, b -> "1h".equals(b.getBuilder().getData().getTask().getBarSizeKey()));

        ChartSteps.chart(details).performClick();
        FullScreenChartActivity again = LoginSteps.waitForActivity(details, FullScreenChartActivity.class);
        ChartSteps.bars(again, b -> "1h".equals(b.getBuilder().getData().getTask().getBarSizeKey()));
    }

    /** ALPHA's working buy order shows on its full-screen chart; its line dragged opens that order's modify ticket at the new price. */
    @Test public void aWorkingOrdersLineOnTheFullScreenChartOpensItsModifyTicket() {
        BrokerageState.Order order = server.state().addOrder("U1000001", "1001@SMART", 'B', 10, 99.50);
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        ChartSteps.bars(details, b -> b.getBuilder().getBarCount() > 0);
        ChartSteps.chart(details).performClick();
        FullScreenChartActivity full = LoginSteps.waitForActivity(details, FullScreenChartActivity.class);
        ChartTraderLine[] line = new ChartTraderLine[1];
        ChartSteps.bars(full, b -> {
            for (ChartTraderLine l : b.getBuilder().getTrader().getLinesCopy()) {
                if (l.getOrderId() != null && l.getOrderId() == order.id && l.getHitRect().height() > 0) {
                    line[0] = l;
                }
            }
            return line[0] != null;
        });
        assertEquals(99.50, line[0].getEffectivePrice(), 0.001);

        double dropped = ChartTraderJobTest.dragDown(ChartSteps.chart(full), line[0]);
        OrderEditActivity ticket = LoginSteps.waitForActivity(full, OrderEditActivity.class);
        assertEquals(order.id, ticket.getIntent().getLongExtra("atws.act.order.orderId", 0));
        SearchSteps.waitForText(ticket, R.id.oe_limit_price_row, String.format(java.util.Locale.US, "%.2f", dropped));
        assertTrue(ticket.findViewById(R.id.SliderTransmitModify).isShown());
    }

    /** The details' chart, once it draws, tapped: the full-screen chart. */
    private static FullScreenChartActivity fullScreen(Activity details) {
        ChartSteps.bars(details, b -> b.getBuilder().getBarCount() > 0);
        ChartSteps.chart(details).performClick();
        return LoginSteps.waitForActivity(details, FullScreenChartActivity.class);
    }

    /** GAMMA's full-screen chart reads Delayed in its header; a live contract's (ALPHA's) nothing there. */
    @Test public void theFullScreenChartsHeaderTellsDelayedData() {
        atws.activity.base.BaseActivity<?> details = ContractDetailsJobTest.openGamma();
        FullScreenChartActivity gamma = fullScreen(details);
        SearchSteps.waitForText(gamma, R.id.window_header_layout, "Delayed");
        ChartSteps.chart(gamma).performClick();
        LoginSteps.back(gamma, details);
        FullScreenChartActivity alpha = fullScreen(ContractDetailsJobTest.openAlpha(SearchSteps.searchFrom(details)));
        SearchSteps.waitForText(alpha, R.id.last_price, "100.00");
        assertEquals("", ((TextView) alpha.findViewById(R.id.md_availability)).getText().toString());
    }

    /**
     * BETA's full-screen chart, the app sent to the background (until its connection is dropped, as it is there) and back,
     * the session restored only after the chart resumed (a busy worker): the header shows BETA's move while away and follows
     * the next one (the chart's quote, asked for before the login, was never asked for again).
     */
    @Test public void theFullScreenChartsHeaderFollowsTheQuoteAfterAReturn() throws Exception {
        QueryContractActivity search = SearchSteps.fromToolbar();
        SearchSteps.type(search, "BE");
        SearchSteps.waitForText(search, R.id.type_ahead_result_list, "BETA");
        SearchSteps.tap(search.findViewById(R.id.type_ahead_result_list), "BETA");
        FullScreenChartActivity full = fullScreen(LoginSteps.waitForActivity(search, ContractDetailsJobTest.screen()));
        SearchSteps.waitForText(full, R.id.window_header_layout, "50.00");
        LoginSteps.toBackground();
        assertTrue(LoginSteps.waitFor(() -> !app.control.Control.getInstance().isConnected() && server.sessions().isEmpty()));
        WatchlistHandler.of(server).setQuote("1002@SMART", 47.33, 47.37, 47.35);
        java.util.concurrent.CountDownLatch worker = LoginSteps.holdWorker();
        LoginSteps.toForeground(full);
        worker.countDown();
        SearchSteps.waitForText(full, R.id.window_header_layout, "47.35");
        WatchlistHandler.of(server).setQuote("1002@SMART", 47.78, 47.82, 47.80);
        SearchSteps.waitForText(full, R.id.window_header_layout, "47.80");
    }
}
