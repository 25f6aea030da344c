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
import atws.activity.base.BaseActivity;
import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.app.R;
import com.ib.ibkey.model.IbKeyInfo;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** Job 1 of issue 22: the drawer's Authenticate answers a challenge with the PIN; the server accepts the response, a wrong PIN is refused. */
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
        String serial = IbKeyInfo.getIdentifier();
        BaseActivity<?> main = KeySteps.mainScreen(KeySteps.trade(welcome, "alice", "alice123"));
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Authenticate");
        IbKeyChallengeActivity challenge = (IbKeyChallengeActivity) NavSteps.opened(main);

        // a wrong PIN cannot unlock the keys
        View screen = KeySteps.fragment(challenge, "ChallengeTag");
        KeySteps.type(screen, R.id.pinInputLayout, "9999");
        KeySteps.type(screen, R.id.challengeInputLayout, "123 456");
        KeySteps.click(screen, R.id.generatePasscodeLoginButton);
        assertTrue(KeySteps.alert(challenge).contains(ActivationError.FAILED_TO_READ_DATA.getMessage()));
        KeySteps.click(KeySteps.fragment(challenge, "alert"), R.id.alertActionButton);

        screen = KeySteps.fragment(challenge, "ChallengeTag");
        KeySteps.type(screen, R.id.pinInputLayout, "1357");
        KeySteps.type(screen, R.id.challengeInputLayout, "123 456");
        KeySteps.click(screen, R.id.generatePasscodeLoginButton);
        TextView passcode = screen.findViewById(R.id.passcodeTextView);
        assertTrue(LoginSteps.waitFor(() -> passcode.getText().length() > 0));
        assertTrue(server.accepts(serial, "123456", passcode.getText().toString().replace(" ", "")));
    }
}
