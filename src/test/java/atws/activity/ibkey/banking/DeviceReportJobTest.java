/*
 * Checks that the banking services the server allows decide what the UI shows. With only
 * DIRECT_DEBIT granted, the welcome screen's banking button is hidden before registration and
 * shows with the direct debit title after it. After login, the drawer lists Direct Debit but not
 * the debit-card item.
 */
package atws.activity.ibkey.banking;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** The device's report turns on the banking options that the server allows it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReportJobTest {
    private BrokerageServer brokerage;
    private AuthenticatorServer server;

    @Before public void setUp() throws Exception {
        brokerage = LoginSteps.startServer();
        server = KeySteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(brokerage);
        server.stop();
    }

    @Test public void reportTurnsOnAllowedBanking() {
        server.banking("alice", "DIRECT_DEBIT");
        StartupActivity welcome = KeySteps.welcome();
        Button banking = welcome.findViewById(R.id.bankingButton);
        // Before any registration the button is not visible.
        assertNotEquals(View.VISIBLE, banking.getVisibility());

        KeySteps.register(welcome, server, "alice", "alice123", "2468");
        // Registration is what makes it show; the button's label then names the one granted
        // service.
        assertTrue(LoginSteps.waitFor(() -> banking.getVisibility() == View.VISIBLE));
        assertEquals(welcome.getString(R.string.IBKEY_DIRECTDEBIT_TITLE), banking.getText().toString());

        QuotesActivity main = KeySteps.mainScreen(KeySteps.trade(welcome, "alice", "alice123"));
        NavSteps.openDrawer(main);
        assertTrue(NavSteps.titles(main).contains(welcome.getString(R.string.IBKEY_DIRECTDEBIT_TITLE)));
        // The card entry stays out because DIRECT_DEBIT is the only service granted.
        assertFalse(NavSteps.titles(main).contains(welcome.getString(R.string.AUTHORIZE_DEBIT_CARD)));
    }
}
