package atws.activity.ibkey.enableuser;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.app.R;
import atws.ibkey.platform.IbKeyPlatformContext;
import com.ib.ibkey.model.IbKeyInfo;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/**
 * The registration is recovered on a device that lost the authenticator's data,
 * and after the device id changed; each time the server then accepts the device's responses.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryJobTest {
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

    @Test public void recoverOnNewDeviceAndAfterIdChange() {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        String serial = IbKeyInfo.getIdentifier();

        // the authenticator's data are gone: at the start the server offers to recover this device's registration
        IbKeyInfo.defaultSdk().reset();
        welcome = start(welcome);
        IbKeyRecoveryActivity recovery = LoginSteps.waitForActivity(welcome, IbKeyRecoveryActivity.class);
        recover(recovery, "2468");
        // the result keeps the code step's title over a turn
        recovery = LoginSteps.rotate(recovery);
        assertEquals("Recovery", ((TextView) recovery.getTwsToolbar().getTitleView()).getText().toString());
        assertEquals(serial, IbKeyInfo.getIdentifier());
        assertTrue(server.accepts(serial, "135790", response("2468", "135790")));

        // the device id changed: the keys no longer open, the start leads to the recovery for the new id
        new IbKeyPlatformContext(RuntimeEnvironment.getApplication()).putString("IBKEY_DEVICE_ID", "another-device-id");
        welcome = start(welcome);
        recover(LoginSteps.waitForActivity(welcome, IbKeyUuidRecoveryActivity.class), "3579");
        assertTrue(server.accepts(serial, "246801", response("3579", "246801")));
    }

    /** The app's start screen, as the launcher opens it at the next start. */
    private static StartupActivity start(StartupActivity last) {
        return LoginSteps.open(last, StartupActivity.class, new Intent(last, StartupActivity.class));
    }

    /** The recovery screen: the user's credentials, then the code sent to the phone and the new PIN. */
    private void recover(FragmentActivity recovery, String pin) {
        View start = KeySteps.fragment(recovery, "startRecovery");
        KeySteps.type(start, R.id.userNameHolder, "alice");
        KeySteps.type(start, R.id.passwordHolder, "alice123");
        KeySteps.click(start, R.id.recoverButton);
        View code = KeySteps.fragment(recovery, "recoveryCode");
        KeySteps.type(code, R.id.activation_code_holder, server.activationCode("alice"));
        KeySteps.type(code, R.id.pin_holder, pin);
        KeySteps.type(code, R.id.repeat_pin_holder, pin);
        KeySteps.click(code, R.id.actionButton);
        assertTrue(KeySteps.alert(recovery).contains("was restored"));
    }

    /** The recovered authenticator's response to the challenge. */
    private static String response(String pin, String challenge) {
        String[] result = new String[1];
        IbKeyInfo.defaultSdk().generateResponse(pin, challenge, new AlvoVik.ResultCallback() {
            @Override public void onResult(String response, boolean isDeferred) {
                result[0] = response;
            }

            @Override public void onError(AlvoVik.ActivationError e) {
                fail(e.getMessage());
            }
        });
        return result[0];
    }
}
