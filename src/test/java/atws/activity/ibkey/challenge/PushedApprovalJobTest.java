package atws.activity.ibkey.challenge;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.app.R;
import com.ib.ibkey.model.IbKeyInfo;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** A request pushed through the push service opens the challenge screen; the PIN approves it, leaving the screen denies it. */
@RunWith(RobolectricTestRunner.class)
public class PushedApprovalJobTest {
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

    @Test public void approveAndDeny() {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        // the registration's report told the server where the push service reaches this device
        assertTrue(LoginSteps.waitFor(() -> IbKeyInfo.defaultSdk().getPreferences().get("GcmRegistrationId") != null));

        String approved = server.push(IbKeyInfo.getIdentifier());
        IbKeyChallengeActivitySingleInstance screen = pushed(welcome);
        KeySteps.type(KeySteps.fragment(screen, "ChallengeTag"), R.id.pinInputLayout, "1357");
        KeySteps.click(KeySteps.fragment(screen, "ChallengeTag"), R.id.generatePasscodeLoginButton);
        assertTrue(LoginSteps.waitFor(screen::isFinishing));
        assertTrue(server.approved(approved));
        LoginSteps.back(screen, welcome);

        String denied = server.push(IbKeyInfo.getIdentifier());
        screen = pushed(welcome);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertFalse(server.approved(denied));
    }

    /** The pushed message's screen: the pushed request's challenge, read from the server, waits for the PIN. */
    private static IbKeyChallengeActivitySingleInstance pushed(StartupActivity welcome) {
        IbKeyChallengeActivitySingleInstance screen = LoginSteps.waitForActivity(welcome, IbKeyChallengeActivitySingleInstance.class);
        KeySteps.fragment(screen, "ChallengeTag");
        assertTrue(LoginSteps.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("ibkeyProgress") == null));
        return screen;
    }
}
