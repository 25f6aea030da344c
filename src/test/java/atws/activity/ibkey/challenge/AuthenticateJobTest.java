package atws.activity.ibkey.challenge;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import AlvoVik.ActivationError;
import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.app.R;
import com.ib.ibkey.model.IbKeyInfo;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/**
 * Job 1 of issue 22: the drawer's Authenticate answers a challenge with the PIN; the server accepts the response, a wrong PIN is
 * refused. Job 4 of issue 34: the screen shows the authenticator's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AuthenticateJobTest {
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

    @Test public void challengeAndPinGiveAcceptedResponse() {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        IbKeyChallengeActivity challenge = KeySteps.authenticate(welcome, "alice", "alice123");
        // the screen names the authenticator (its templates resolved)
        View screen = KeySteps.fragment(challenge, "ChallengeTag");
        assertEquals("Authenticator", ((TextView) screen.findViewById(R.id.namePlate)).getText().toString());
        assertEquals("Remember your PIN: Authenticator asks for it every time you log in.",
                ((TextView) screen.findViewById(R.id.pinHelpTextView)).getText().toString());
        // a wrong PIN cannot unlock the keys
        assertTrue(KeySteps.generate(challenge, "9999", "123 456").contains(ActivationError.FAILED_TO_READ_DATA.getMessage()));
        assertTrue(server.accepts(IbKeyInfo.getIdentifier(), "123456", KeySteps.generate(challenge, "1357", "123 456")));
    }
}
