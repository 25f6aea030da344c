/*
 * Toggles the privacy-mode preference and checks the account screen: off, the account id shows in
 * full and the toolbar's eye toggle is gone; on, the id is masked and the eye reveals and re-masks
 * it on that screen. Screens are reached through the drawer by open(), and tickPrivacyMode clicks
 * the preference, which flips it rather than setting it. So the test relies on privacy mode
 * starting off, and its two calls turn it on and then off again.
 */
package atws.shared.ui.component;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.account.AccountActivity;
import atws.activity.base.BaseActivity;
import atws.activity.config.ConfigurationActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.shared.ui.CheckableImageView;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class PrivacyModeJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** Opens the drawer's entry from the screen and returns the screen that opened. */
    private static <T> T open(BaseActivity<?> from, String entry, Class<T> screen) {
        NavSteps.openDrawer(from);
        NavSteps.select(from, entry);
        // The cast throws a ClassCastException if the drawer entry opened a different screen than
        // expected.
        return screen.cast(NavSteps.opened(from));
    }

    /** Ticks the Privacy Mode box of the settings screen. */
    private static void tickPrivacyMode(ConfigurationActivity settings) {
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) {
                ((TwoStatePreference) ((PreferenceFragmentCompat) f).findPreference("PRIVACY_MODE")).performClick();
            }
        }
        // Lets the work posted by the change run before the next screen opens.
        LoginSteps.idle();
    }

    private static String accountShown(AccountActivity account) {
        // The combo's text is the account id as the screen shows it.
        return ((TextView) account.findViewById(R.id.custom_combo_text)).getText().toString();
    }

    @Test public void privacyModeMasksAndShowsTheValues() {
        BaseActivity<?> main = NavSteps.mainScreen();
        AccountActivity account = open(main, "Account", AccountActivity.class);
        assertEquals("U1000001", accountShown(account));
        assertEquals(View.GONE, account.getTwsToolbar().getPrivacyModeToggleView().getVisibility());

        // on in the settings: the account screen masks the account, its toolbar offers the eye
        ConfigurationActivity settings = open(account, "Configuration", ConfigurationActivity.class);
        tickPrivacyMode(settings);
        // A new account screen is opened after each change, and every check after it reads that
        // one.
        account = open(settings, "Account", AccountActivity.class);
        // The masked form keeps the first character and the last two and stars the rest:
        // "U1000001" has eight characters, so five stars stand between "U" and "01".
        assertEquals("U*****01", accountShown(account));
        CheckableImageView eye = account.getTwsToolbar().getPrivacyModeToggleView();
        assertEquals(View.VISIBLE, eye.getVisibility());

        // the eye shows the values on this screen, and hides them again
        eye.performClick();
        // Idling after each eye click lets the screen redraw its values before they are read.
        LoginSteps.idle();
        assertEquals("U1000001", accountShown(account));
        eye.performClick();
        LoginSteps.idle();
        assertEquals("U*****01", accountShown(account));

        // off in the settings: shown, no eye
        settings = open(account, "Configuration", ConfigurationActivity.class);
        // The second click flips privacy mode back off.
        tickPrivacyMode(settings);
        account = open(settings, "Account", AccountActivity.class);
        assertEquals("U1000001", accountShown(account));
        assertEquals(View.GONE, account.getTwsToolbar().getPrivacyModeToggleView().getVisibility());
    }
}
