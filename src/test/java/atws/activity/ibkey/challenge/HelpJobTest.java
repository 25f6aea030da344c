/*
 * Runs the app under Robolectric against a stub brokerage and a stub authenticator server, both
 * started before the test and stopped after it. The test registers alice with PIN 1357 and opens
 * the help screen from the welcome screen's support button. It then fills the customer check with
 * the three codes the server hands out, plus that PIN. Checks on content the server supplies are
 * wrapped in LoginSteps.waitFor and asserted true.
 */
package atws.activity.ibkey.challenge;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.app.R;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** The welcome screen's support shows the server's help text; the customer check shows the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {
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

    @Test public void helpTextAndCustomerCheck() {
        StartupActivity welcome = KeySteps.welcome();
        // Registration comes first, since the customer check below is answered with the PIN 1357
        // set here.
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        welcome.findViewById(R.id.supportButton).performClick();
        IbKeyHelpActivity help = LoginSteps.next(welcome, IbKeyHelpActivity.class);
        // The content view is awaited before it is read on the next line.
        assertTrue(LoginSteps.waitFor(() -> help.findViewById(R.id.contentTextView) != null));
        TextView text = help.findViewById(R.id.contentTextView);
        assertTrue(LoginSteps.waitFor(() -> text.getText().toString().contains("Authenticator support (en): call +1 555 0100.")));

        // The first three parts go, in order, into the code, nonce and id fields of the check.
        String[] parts = server.supportCodes();
        View check = help.findViewById(R.id.customerCheck);
        KeySteps.type(check, R.id.customerCodeHolder, parts[0]);
        KeySteps.type(check, R.id.customerNonceHolder, parts[1]);
        KeySteps.type(check, R.id.customerIdHolder, parts[2]);
        KeySteps.type(check, R.id.customerPinHolder, "1357");
        KeySteps.click(check, R.id.verifyCustomerButton);
        TextView answer = check.findViewById(R.id.customerCheckResult);
        // contentEquals compares the string resource with whatever CharSequence the result view
        // holds.
        assertTrue(LoginSteps.waitFor(() -> help.getString(R.string.IBKEY_CUSTOMER_VERIFIED).contentEquals(answer.getText())));
    }
}
