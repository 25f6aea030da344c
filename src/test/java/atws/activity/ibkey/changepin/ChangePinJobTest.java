/*
 * Drives a PIN change through the app under Robolectric against stub servers, with the dialog
 * shadow configured. After registering alice with PIN 1357, the test reaches the challenge screen
 * and opens the change-PIN screen twice through submit. The first try uses a wrong current PIN and
 * must show an error alert; the second uses the right one and must report success. Each alert is
 * dismissed and the test returns to the challenge screen before going on. Finally, responses are
 * generated with both PINs: the old one yields a read failure, and the server accepts the new
 * one's response.
 */
package atws.activity.ibkey.changepin;

import static org.junit.Assert.*;

import android.view.View;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import AlvoVik.ActivationError;
import atws.activity.ibkey.KeySteps;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.app.R;
import com.ib.ibkey.model.IbKeyInfo;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** Change the PIN from the challenge screen; the old PIN no longer works, the new one does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ChangePinJobTest {
    private BrokerageServer brokerage;
    private AuthenticatorServer server;

    @Before public void setUp() throws Exception {
        brokerage = LoginSteps.startServer();
        // the server's SRP group has another generator than the app's default: the app takes the server's
        server = KeySteps.startServer(new AuthenticatorServer(BigInteger.valueOf(5)));
    }

    @After public void tearDown() {
        LoginSteps.end(brokerage);
        server.stop();
    }

    @Test public void changePin() {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        // The challenge screen returned here is where submit starts each attempt.
        IbKeyChallengeActivity challenge = KeySteps.authenticate(welcome, "alice", "alice123");
        // a wrong current PIN: the refusal is shown, and its button closes the screen
        IbKeyChangePinActivity wrong = submit(challenge, "9753");
        assertTrue(KeySteps.alert(wrong).startsWith(wrong.getString(R.string.ERROR)));
        KeySteps.click(KeySteps.fragment(wrong, "alert"), R.id.alertActionButton);
        // The challenge screen must be resumed again, because submit clicks the change-PIN button
        // on its fragment.
        LoginSteps.back(wrong, challenge);

        IbKeyChangePinActivity change = submit(challenge, "1357");
        assertTrue(KeySteps.alert(change).contains(change.getString(R.string.IBKEY_CHANGE_PIN_SUCCEEDED)));
        KeySteps.click(KeySteps.fragment(change, "alert"), R.id.alertActionButton);
        LoginSteps.back(change, challenge);

        // The old PIN 1357 no longer opens the keys, so generate returns the failure's message
        // instead of a response.
        assertTrue(KeySteps.generate(challenge, "1357", "654321").contains(ActivationError.FAILED_TO_READ_DATA.getMessage()));
        // generate runs as an argument of accepts, so the response is made with the new PIN 2468
        // for the same challenge 654321 that the server then checks.
        assertTrue(server.accepts(IbKeyInfo.getIdentifier(), "654321", KeySteps.generate(challenge, "2468", "654321")));
    }

    /**
     * The new PIN is always 2468, typed twice; only the current PIN varies. It returns right after
     * submitting, so callers read the outcome through KeySteps.alert.
     */
    private static IbKeyChangePinActivity submit(IbKeyChallengeActivity challenge, String currentPin) {
        KeySteps.click(KeySteps.fragment(challenge, "ChallengeTag"), R.id.changePinButton);
        IbKeyChangePinActivity change = LoginSteps.next(challenge, IbKeyChangePinActivity.class);
        View form = KeySteps.fragment(change, "changePin");
        KeySteps.type(form, R.id.username_holder, "alice");
        KeySteps.type(form, R.id.password_holder, "alice123");
        KeySteps.type(form, R.id.current_pin_holder, currentPin);
        KeySteps.type(form, R.id.new_pin_holder, "2468");
        KeySteps.type(form, R.id.repeat_pin_holder, "2468");
        KeySteps.click(form, R.id.submit_btn);
        return change;
    }
}
