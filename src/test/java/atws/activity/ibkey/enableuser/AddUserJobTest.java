package atws.activity.ibkey.enableuser;

import static org.junit.Assert.*;

import android.view.View;

import java.math.BigInteger;
import java.util.Arrays;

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

/** A second user is added to the registered device with the device's PIN. */
@RunWith(RobolectricTestRunner.class)
public class AddUserJobTest {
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

    /** The welcome screen's add-user screen, past its info and carol's login. */
    private static IbKeyEnableUserActivity addUser(StartupActivity welcome) {
        welcome.findViewById(R.id.addUserButton).performClick();
        IbKeyEnableUserActivity add = LoginSteps.next(welcome, IbKeyEnableUserActivity.class);
        KeySteps.click(KeySteps.fragment(add, "info"), R.id.continueButton);
        KeySteps.logIn(add, "carol", "carol123");
        return add;
    }

    @Test public void addSecondUserOnRegisteredDevice() {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", "2468");
        String serial = IbKeyInfo.getIdentifier();
        assertTrue(LoginSteps.waitFor(() -> welcome.findViewById(R.id.addUserButton).getVisibility() == View.VISIBLE));

        // a number the server finds no phone for: no code is sent, the failure is shown and its button closes the screen
        IbKeyEnableUserActivity failed = addUser(welcome);
        View phone = KeySteps.fragment(failed, "addPhone");
        KeySteps.type(phone, R.id.localeInputLayout, "United States");
        KeySteps.type(phone, R.id.phoneNumberInputLayout, "555");
        KeySteps.click(phone, R.id.activationButton);
        assertTrue(KeySteps.alert(failed).startsWith(failed.getString(R.string.IBKEY_ENABLE_USER_SELECT_PHONE_FAILED)));
        KeySteps.click(KeySteps.fragment(failed, "alert"), R.id.alertActionButton);
        LoginSteps.back(failed, welcome);

        IbKeyEnableUserActivity add = addUser(welcome);
        phone = KeySteps.fragment(add, "addPhone");
        KeySteps.type(phone, R.id.localeInputLayout, "United States");
        KeySteps.type(phone, R.id.phoneNumberInputLayout, "5552223333");
        KeySteps.click(phone, R.id.activationButton);
        // an added user confirms with the device's PIN, no new PIN and no code
        KeySteps.activate(add, null, "2468");
        KeySteps.alert(add);
        assertEquals(Arrays.asList("alice", "carol"), server.deviceUsers(serial));
        assertEquals(serial, IbKeyInfo.getIdentifier());
    }
}
