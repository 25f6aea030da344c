package atws.activity.liveorders;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.material.tabs.TabLayout;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/** The Orders tab lists the working orders in its columns, follows a change at the server, and cancels an order from the list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class OrdersJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void ordersListFollowsTheServerAndCancels() {
        BrokerageState state = server.state();
        BrokerageState.Order buy = state.addOrder("U1000001", "1001@SMART", 'B', 25, 99.00);
        state.addOrder("U1000001", "1002@SMART", 'S', 40, 52.00).type = "STP";
        OrdersTradesActivity screen = OrdersTradesSteps.open(0);
        OrdersTradesSteps.waitForRow(screen, R.id.orders_list, "ALPHA", "BUY", "0/25", "Limit", "100.00");
        OrdersTradesSteps.waitForRow(screen, R.id.orders_list, "BETA", "SELL", "0/40", "Stop", "50.00");
        // its page menu lists nothing: the title shows no three dots
        assertFalse(screen.getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id).isShown());

        buy.quantity = 30; // the server changes the order
        OrdersTradesSteps.waitForRow(screen, R.id.orders_list, "ALPHA", "0/30");

        OrdersTradesSteps.tapRow(screen, R.id.orders_list, "ALPHA");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        LoginSteps.idle();
        // alice's account asks for the time of the cancel
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(LoginSteps.waitFor(() -> "Cancelled".equals(buy.status)));
        assertNotNull(buy.manualCancelTime);
        assertTrue(LoginSteps.waitFor(() -> !OrdersTradesSteps.rows(screen, R.id.orders_list).contains("ALPHA")));
        assertTrue(OrdersTradesSteps.rows(screen, R.id.orders_list).contains("BETA"));

        // the Trades tab's three dots open its page menu; back on Orders they go again
        View dots = screen.getTwsToolbar().findViewById(R.id.vertical_ellipsis_icon_id);
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        NavSteps.frames(screen, dots::isShown);
        PortfolioSteps.menuRow(screen, screen.getString(R.string.MANAGE_COLUMNS));
        ShadowDialog.getLatestDialog().dismiss();
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(0).select();
        assertTrue(NavSteps.frames(screen, () -> !dots.isShown()));
    }
}
