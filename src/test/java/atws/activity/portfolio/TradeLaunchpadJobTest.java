package atws.activity.portfolio;

import static org.junit.Assert.*;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.liveorders.OrdersTradesSteps;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderTicketSteps;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import atws.shared.activity.extras.ActivityExtras;
import stubs.brokerage.BrokerageServer;

/** The Trade Launchpad lists the positions; a tap on one opens the order ticket of its contract. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class TradeLaunchpadJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** On Orders & Trades' Trades page, the trade button's launchpad: BETA (alice holds 200) opens BETA's ticket, over the Orders page. */
    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // texts measured as drawn: the panel leaves the form in sight, the ticket opens expanded
    public void aPositionOpensItsTicketOverTheOrdersPage() {
        OrdersTradesActivity screen = OrdersTradesSteps.open(1);
        screen.findViewById(R.id.quick_trade_button).performClick();
        LoginSteps.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int[] row = {-1};
        assertTrue(LoginSteps.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                row[0] = String.valueOf(list.getItemAtPosition(i)).contains("Beta Foods") ? i : row[0];
            }
            return row[0] >= 0;
        }));
        list.performItemClick(null, row[0], row[0]);
        LoginSteps.idle();
        OrderEditActivity ticket = OrderTicketSteps.ready(LoginSteps.next(screen, OrderEditActivity.class));
        assertEquals("1002@SMART", ActivityExtras.fromIntent(ticket.getIntent()).getConidExchange());
        String shown = String.join("|", SearchSteps.texts(ticket.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("BETA Beta Foods") && shown.indexOf("Beta Foods") == shown.lastIndexOf("Beta Foods")); // named once
        assertEquals(0, ((TabLayout) screen.findViewById(R.id.tabs)).getSelectedTabPosition());
    }
}
