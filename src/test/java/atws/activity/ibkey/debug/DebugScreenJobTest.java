package atws.activity.ibkey.debug;

import static org.junit.Assert.*;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginSteps;
import atws.app.R;
import com.ib.ibkey.model.IbKeyInfo;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** The debug screen's push test reaches the server; its reset removes the registration. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenJobTest {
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

    @Test public void pushTestThenReset() {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        String serial = IbKeyInfo.getIdentifier();
        // the device registered with the push service at the start; the registration's report stores its id
        assertTrue(LoginSteps.waitFor(() -> IbKeyInfo.defaultSdk().getPreferences().get("GcmRegistrationId") != null));

        welcome.findViewById(R.id.welcomeImage).performLongClick();
        IbKeyDebugActivity debug = LoginSteps.next(welcome, IbKeyDebugActivity.class);
        KeySteps.click(screen(debug), R.id.requestPushButton);
        // turned over the PIN entry and over the result, the screen still sends the push and returns
        KeySteps.fragment(debug, "pin");
        debug = LoginSteps.rotate(debug);
        View pin = KeySteps.fragment(debug, "pin");
        // the rebuilt screen keeps the title of the PIN entry it shows
        assertEquals("Request Test Notification", title(debug));
        KeySteps.type(pin, R.id.alertPinHolder, "1357");
        KeySteps.click(pin, R.id.alertActionButton);
        KeySteps.alert(debug);
        assertEquals(1, server.pushes(serial));
        debug = LoginSteps.rotate(debug);
        KeySteps.click(KeySteps.fragment(debug, "alert"), R.id.alertActionButton);
        screen(debug);
        assertNull(debug.getSupportFragmentManager().findFragmentByTag("pin"));
        assertNull(debug.getSupportFragmentManager().findFragmentByTag("alert"));

        // five taps on the version unlock the reset
        View screen = screen(debug);
        for (int i = 0; i < 5; i++) {
            KeySteps.click(screen, R.id.versionButton);
        }
        assertTrue(screen.findViewById(R.id.resetIbKeyButton).isEnabled());
        KeySteps.click(screen, R.id.resetIbKeyButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginSteps.idle();
        assertNull(IbKeyInfo.getIdentifier());
        assertFalse(IbKeyInfo.isIbKeyActivated());
        // Done on "Reset Done" leaves the debug screen, which would show the removed authenticator
        debug = LoginSteps.rotate(debug);
        // "Reset Done" keeps the debug screen's title over the turn
        assertEquals("Authenticator Debug", title(debug));
        KeySteps.click(KeySteps.fragment(debug, "alert"), R.id.alertActionButton);
        assertTrue(debug.isFinishing());
    }

    /** Reset, once unlocked, stays enabled after a turn. */
    @Test public void resetStaysEnabledAfterATurn() {
        StartupActivity welcome = KeySteps.welcome();
        welcome.findViewById(R.id.welcomeImage).performLongClick();
        IbKeyDebugActivity debug = LoginSteps.next(welcome, IbKeyDebugActivity.class);
        View screen = screen(debug);
        for (int i = 0; i < 5; i++) {
            KeySteps.click(screen, R.id.versionButton);
        }
        assertTrue(screen.findViewById(R.id.resetIbKeyButton).isEnabled());
        debug = LoginSteps.rotate(debug);
        assertTrue(screen(debug).findViewById(R.id.resetIbKeyButton).isEnabled());
    }

    private static String title(IbKeyDebugActivity debug) {
        return ((TextView) debug.getTwsToolbar().getTitleView()).getText().toString();
    }

    private static View screen(IbKeyDebugActivity debug) {
        assertTrue(LoginSteps.waitFor(() -> debug.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof IbKeyDebugFragment && f.isResumed())));
        return debug.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof IbKeyDebugFragment).findFirst().get().getView();
    }
}
