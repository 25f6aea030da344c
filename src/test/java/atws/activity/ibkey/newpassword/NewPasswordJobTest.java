/*
 * Checks that a password delivered by the authenticator server for another session can be read on
 * the device through a link. The test first registers a user with a PIN and has the stub server
 * deliver a password for session S42. It then opens the link's screen, answers the PIN challenge
 * and reads the password that the screen shows.
 */
package atws.activity.ibkey.newpassword;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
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
import com.ib.ibkey.model.IbKeyInfo;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** A link opens the new password the server keeps for another session; the PIN answers its challenge. */
@RunWith(RobolectricTestRunner.class)
public class NewPasswordJobTest {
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

    @Test public void readDeliveredPassword() {
        StartupActivity welcome = KeySteps.welcome();
        // Registers alice with the PIN 1357 through the welcome screen, so the device holds the
        // key that the delivered password is tied to.
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        server.deliver(IbKeyInfo.getIdentifier(), "S42", "alice", "N3w-Passw0rd");

        // The link is resolved through the manifest's intent filters, and the matching activity is
        // set as the explicit component, so the test also checks that the manifest routes this
        // link scheme to a screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ibkey://newpassword/S42"));
        ActivityInfo target = welcome.getPackageManager().resolveActivity(link, 0).activityInfo;
        link.setComponent(new ComponentName(target.packageName, target.name));
        IbKeyNewPasswordActivity screen = LoginSteps.open(welcome, IbKeyNewPasswordActivity.class, link);
        // The screen asks for the PIN before it shows anything, so the same 1357 used at
        // registration must be typed here.
        View pin = KeySteps.fragment(screen, "pin");
        KeySteps.type(pin, R.id.alertPinHolder, "1357");
        KeySteps.click(pin, R.id.alertActionButton);
        View shown = KeySteps.fragment(screen, "newPassword");
        // After the PIN, the screen switches to the newPassword fragment, whose text must match
        // the string given to deliver.
        assertEquals("N3w-Passw0rd", ((TextView) shown.findViewById(R.id.passwordTextView)).getText().toString());
    }
}
