package atws.activity.ibkey.enableuser;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import AlvoVik.ActivationError;
import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.app.R;
import com.ib.ibkey.model.IbKeyInfo;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** Register this device from the welcome screen (password, second factor, phone and code, PIN). */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceJobTest {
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

    @Test public void registerWithSecondFactorPhoneCodeAndPin() {
        StartupActivity welcome = KeySteps.welcome();

        // a wrong password is refused
        IbKeyEnableUserActivity register = open(welcome, null, "bob", "wrong");
        assertTrue(KeySteps.alert(register).contains(ActivationError.M1_REJECTED.getMessage()));
        KeySteps.click(KeySteps.fragment(register, "alert"), R.id.alertActionButton);

        // alice has no second factor: the code goes to her phone on file; a wrong code is refused
        register = open(welcome, register, "alice", "alice123");
        KeySteps.click(KeySteps.fragment(register, "phone"), R.id.sendCodeButton);
        KeySteps.fragment(register, "activation");
        KeySteps.activate(register, "999999".equals(server.activationCode("alice")) ? "111111" : "999999", "1234");
        assertTrue(KeySteps.alert(register).contains(ActivationError.SE_SMS_NOT_VALIDATED.getMessage()));
        KeySteps.click(KeySteps.fragment(register, "alert"), R.id.alertActionButton);
        assertNull(IbKeyInfo.getUserId());

        // bob's card answers the challenge shown, the code goes to his phone, his PIN protects the keys
        register = open(welcome, register, "bob", "bob123");
        View secondFactor = KeySteps.fragment(register, "secondFactor");
        KeySteps.type(secondFactor, R.id.responseHolder, server.cardResponse("bob"));
        KeySteps.click(secondFactor, R.id.submitButton);
        View phone = KeySteps.fragment(register, "phone");
        assertTrue(((TextView) phone.findViewById(R.id.phoneGroup).findViewWithTag(0)).getText().toString().contains("5557654321"));
        KeySteps.click(phone, R.id.sendCodeButton);
        KeySteps.fragment(register, "activation");
        KeySteps.activate(register, server.activationCode("bob"), "1234");
        KeySteps.alert(register);
        assertEquals(Collections.singletonList("bob"), server.deviceUsers(IbKeyInfo.getIdentifier()));
        assertEquals("bob", IbKeyInfo.getUserId());

        // the welcome screen now offers adding a user instead of registering
        KeySteps.click(KeySteps.fragment(register, "alert"), R.id.alertActionButton);
        LoginSteps.back(register, welcome);
        assertTrue(LoginSteps.waitFor(() -> welcome.findViewById(R.id.addUserButton).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, welcome.findViewById(R.id.registerButton).getVisibility());
    }

    /** Register on the welcome screen, the instructions, then the user's credentials. */
    private static IbKeyEnableUserActivity open(StartupActivity welcome, IbKeyEnableUserActivity last, String user, String password) {
        if (last != null) {
            LoginSteps.back(last, welcome);
        }
        welcome.findViewById(R.id.registerButton).performClick();
        IbKeyEnableUserActivity register = LoginSteps.next(welcome, IbKeyEnableUserActivity.class);
        KeySteps.click(KeySteps.fragment(register, "info"), R.id.continueButton);
        KeySteps.logIn(register, user, password);
        return register;
    }
}
