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

/** The order ticket's editors: the user's preset fills them (job 6), and they refuse bad input with their messages (job 5). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class OrderEditorsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void thePresetFillsTheTicket() {
        server.state().setPreset("alice", "{\"OT\":\"LMT\",\"QTY\":\"40\",\"TIF\":\"GTC\",\"ORTH\":true}");
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        assertEquals("40", OrderTicketSteps.value(ticket, R.id.oe_quantity_row)); // the rules alone: 100
        String shown = String.join("|", SearchSteps.texts(ticket.findViewById(R.id.oe_tif_row)));
        assertTrue(shown, shown.contains("GTC")); // the rules alone: DAY
        assertTrue(((CompoundButton) ticket.findViewById(R.id.oe_outside_rth)).isChecked());
    }

    @Test public void theEditorsRefuseNoQuantityAndAPriceOffTheTick() {
        OrderEditActivity ticket = OrderTicketSteps.buyAlpha();
        OrderTicketSteps.type(ticket, R.id.oe_quantity_row, "");
        OrderTicketSteps.type(ticket, R.id.oe_limit_price_row, "99.505");
        ShadowDialog.reset();
        OrderTicketSteps.transmit(ticket);
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog d = ShadowDialog.getLatestDialog();
        String shown = String.join("|", SearchSteps.texts(d.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("Enter a quantity greater than zero."));
        assertTrue(shown, shown.contains("is not a multiple of the price increment 0.01"));
        assertTrue(server.state().orders().isEmpty());
    }
}
