/*
 * Covers the hidden login options screen, opened by five clicks on a view of the login form. The
 * tests type server strings into its FARM entry through the preference's edit dialog. The first
 * test starts a second listener on the stub, points FARM at it, and checks that a malformed entry
 * is refused by toast and leaves the stored value unchanged. It then logs in and checks that the
 * session used the second port. The second test checks that a bare farm name is stored completed
 * with a host and port, and that the primary connection settings read it at once.
 */
package atws.activity.config;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.control.Control;
import com.connection.connect.ConnectionSettings;
import com.connection.connect.ConnectionType;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.navmenu.NavMenuBlankActivity;
import stubs.brokerage.BrokerageServer;

/** Five taps on the login screen open the login options; the server set there is where the next login goes. */
@RunWith(RobolectricTestRunner.class)
public class LoginOptionsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The user taps the entry, types into its dialog and presses OK. */
    static void enter(PreferenceFragmentCompat options, String key, String text) {
        // Clicking the entry opens its edit dialog only once the main looper idles, hence the idle
        // before the lookup.
        options.findPreference(key).performClick();
        LoginSteps.idle();
        // This is the tag androidx's preference fragment gives its dialog fragments; if no dialog
        // opened, the lookup is null and the next line fails.
        DialogFragment dialog = (DialogFragment) options.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText(text);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the change listener and summary update run before callers assert.
        LoginSteps.idle();
    }

    @Test public void serverSetInLoginOptionsTakesTheNextLogin() throws Exception {
        // A second listener on the stub; the farm string below targets its returned port.
        int second = server.start(0);
        LoginActivity form = LoginSteps.openLoginForm();
        // All five clicks go to the same view returned by fifthClickView.
        for (int i = 0; i < 5; i++) {
            form.fifthClickView().performClick();
        }
        LoginOptionsActivity options = LoginSteps.next(form, LoginOptionsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) options.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Login Options", ((android.widget.TextView) options.getTwsToolbar().getTitleView()).getText().toString());

        enter(fragment, "FARM", "dev@127.0.0.1:" + second);
        assertEquals("dev@127.0.0.1:" + second, fragment.findPreference("FARM").getSummary().toString());
        // an entry the code rejects is not taken: the server stays the one set before
        enter(fragment, "FARM", "dev@bad host");
        assertEquals("Wrong connection string", ShadowToast.getTextOfLatestToast());
        // The stored preference itself, not just the summary, must still hold the earlier value
        // after the rejected entry.
        assertEquals("dev@127.0.0.1:" + second, fragment.getPreferenceManager().getSharedPreferences().getString("FARM", null));

        options.finish();
        LoginSteps.back(options, form);
        LoginSteps.submit(form, "alice", "alice123");
        LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        assertTrue(Control.getInstance().isLoggedIn());
        // The first recorded session must be on the second port, which shows the login followed
        // the farm string.
        assertEquals(second, server.sessions().get(0).port());
    }

    /** A farm name alone is completed with the default host, and the next login goes there. */
    @Test public void aFarmNameAloneIsCompletedAndSetForTheNextLogin() {
        LoginActivity form = LoginSteps.openLoginForm();
        for (int i = 0; i < 5; i++) {
            form.fifthClickView().performClick();
        }
        LoginOptionsActivity options = LoginSteps.next(form, LoginOptionsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) options.getSupportFragmentManager().getFragments().get(0);
        enter(fragment, "FARM", "dev-farm");
        assertEquals("dev-farm@farm.example:4000", fragment.getPreferenceManager().getSharedPreferences().getString("FARM", null));
        ConnectionSettings next = ConnectionSettings.get(ConnectionType.PRIMARY);
        // The primary connection settings read the new value straight away, without a restart.
        assertEquals("farm.example:4000", next.host() + ":" + next.port());
        options.finish();
        LoginSteps.back(options, form);
    }
}
