/*
 * Starts the app from its manifest launch intent and walks the welcome screen. The launcher is
 * expected to finish itself after it starts the next screen; that screen is built from the started
 * intent's component name. Each visible button is then clicked in turn and the screen it starts is
 * opened. Trade is pressed last, followed by the check that the welcome screen is finishing.
 */
package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.activity.ibkey.challenge.IbKeyHelpActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginActivity;
import atws.app.R;
import atws.app.TwsApp;

/** The program starts from its manifest and shows the welcome screen, whose buttons lead on. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void startShowsWelcomeScreenAndItsButtonsLeadOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TwsApp);
        Activity launcher = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(launcher instanceof LauncherActivity);
        // The launcher only hands over: it has already started the next screen and closed itself.
        assertTrue(launcher.isFinishing());

        Activity startup = open(shadowOf(launcher).getNextStartedActivity());
        assertTrue(startup instanceof StartupActivity);
        assertEquals("Authenticator", text(startup, R.id.welcomeTitle));
        assertTrue(text(startup, R.id.welcomeDescription).startsWith("Use Authenticator to confirm your identity"));
        // The add-user and banking buttons are hidden in this build, so only register, support and
        // trade are checked below.
        assertEquals(View.GONE, startup.findViewById(R.id.addUserButton).getVisibility());
        assertEquals(View.GONE, startup.findViewById(R.id.bankingButton).getVisibility());

        assertEquals(IbKeyEnableUserActivity.class, press(startup, R.id.registerButton, "Register this device"));
        assertEquals(IbKeyHelpActivity.class, press(startup, R.id.supportButton, "Support"));
        assertEquals(LoginActivity.class, press(startup, R.id.tradeButton, "Trade"));
        assertTrue(startup.isFinishing());
    }

    /** Checks the shown button's own text, clicks it and opens the screen it starts; returns that screen's class. */
    private static Class<?> press(Activity a, int buttonId, String label) throws Exception {
        View button = a.findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The text is compared without regard to case, so a label shown as "REGISTER THIS DEVICE"
        // still matches.
        assertTrue(((TextView) button).getText().toString().equalsIgnoreCase(label));
        button.performClick();
        Activity next = open(shadowOf(a).getNextStartedActivity());
        // The started screen must stay open after setup, which rules out a screen that closes
        // itself at once.
        assertTrue(!next.isFinishing());
        return next.getClass();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        // Runs the work posted to the main thread during setup, so any screen started from there
        // is already queued.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
