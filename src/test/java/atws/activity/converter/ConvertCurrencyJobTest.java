package atws.activity.converter;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** An amount converted from one currency to another changes both cash balances. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ConvertCurrencyJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The latest dialog, shown after the one given, with its message; its positive button is tapped. Returns it. */
    private static Dialog answer(Dialog after, String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(after, dialog);
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginSteps.idle();
        return dialog;
    }

    @Test public void conversionChangesBothCashBalances() {
        // the server allows the conversion: the drawer offers it; the user converts EUR to USD
        ConverterActivity converter = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Convert Currency", ConverterActivity.class);
        ((TextView) converter.findViewById(R.id.converter_from)).setText("EUR");
        ((TextView) converter.findViewById(R.id.converter_to)).setText("USD");
        // a bad amount is refused at the preview, before any dialog
        ((TextView) converter.findViewById(R.id.converter_amount)).setText("lots");
        Dialog before = ShadowDialog.getLatestDialog();
        converter.findViewById(R.id.converter_submit).performClick();
        LoginSteps.idle();
        assertEquals("Currency Conversion: lots?", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // Preview: the preview dialog, then the transmit confirmations
        ((TextView) converter.findViewById(R.id.converter_amount)).setText("100");
        converter.findViewById(R.id.converter_submit).performClick();
        LoginSteps.idle();
        Dialog preview = answer(before, "100 EUR -> USD");
        assertTrue(server.state().orders().isEmpty());
        answer(answer(preview, "Transmit the order?"), "Transmit the order?");

        // 100 EUR sold at the EUR.USD bid, 1.08
        assertTrue(LoginSteps.waitFor(() -> server.state().cash("U1000001").get("EUR") == 900));
        assertEquals(25108, server.state().cash("U1000001").get("USD"), 0.001);
        assertEquals('S', server.state().orders().get(0).side);
    }
}
