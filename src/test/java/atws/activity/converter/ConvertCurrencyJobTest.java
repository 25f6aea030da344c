package atws.activity.converter;

import static org.junit.Assert.*;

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


import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/** Job 5: an amount converted from one currency to another changes both cash balances. */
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

    @Test public void conversionChangesBothCashBalances() {
        // The drawer's Convert Currency entry is left out of this build (AllowedFeatures.isCnBuild), so
        // the main screen starts the converter as that entry does, here for the pair EUR.USD.
        atws.activity.base.BaseActivity<?> main = NavSteps.mainScreen();
        ConverterActivity.startActivity(main, "EUR.USD");
        ConverterActivity converter = LoginSteps.next(main, ConverterActivity.class);
        assertEquals("EUR", ((TextView) converter.findViewById(R.id.converter_from)).getText().toString());
        assertEquals("USD", ((TextView) converter.findViewById(R.id.converter_to)).getText().toString());
        ((TextView) converter.findViewById(R.id.converter_amount)).setText("100");
        converter.findViewById(R.id.converter_submit).performClick();
        LoginSteps.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 100 EUR sold at the EUR.USD bid, 1.08
        assertTrue(LoginSteps.waitFor(() -> server.state().cash("U1000001").get("EUR") == 900));
        assertEquals(25108, server.state().cash("U1000001").get("USD"), 0.001);
        assertEquals('S', server.state().orders().get(0).side);
    }
}
