package atws.activity.ibkey.landing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.ibkey.KeySteps;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import app.control.Control;
import atws.activity.login.AuthActivity;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.app.R;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;

/** A user whose second factor is the authenticator, not set up here, gets the landing screen, which leads to registration. */
@RunWith(RobolectricTestRunner.class)
public class LandingJobTest {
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

    /** carol, whose authenticator is not set up here, logs in: the landing screen shows. */
    private static IbKeyLandingActivity landing() {
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "carol", "carol123");
        return LoginSteps.waitForActivity(form, IbKeyLandingActivity.class);
    }

    @Test public void landingLeadsToRegistration() {
        IbKeyLandingActivity landing = landing();
        landing.findViewById(R.id.migratePanel).performClick();
        IbKeyEnableUserActivity register = LoginSteps.waitForActivity(landing, IbKeyEnableUserActivity.class);
        assertTrue(IbKeyEnableUserActivity.isStreamlineMode(register));
        // the registration asks for the user's credentials first
        KeySteps.logIn(register, "carol", "carol123");
        KeySteps.fragment(register, "phone");
    }

    /** The landing rebuilt (the phone turned) still answers: Continue opens the authentication screen. */
    @Test public void rebuiltLandingContinues() {
        IbKeyLandingActivity landing = LoginSteps.rotate(landing());
        landing.findViewById(R.id.twoFactorPanel).performClick();
        LoginSteps.waitForActivity(landing, AuthActivity.class);
    }

    /** Back from the authentication screen stays on the landing, also with the app's worker thread busy. */
    @Test public void twoFactorFromTheLanding() {
        IbKeyLandingActivity landing = landing();
        // the second factor goes on on the authentication screen; back from it leaves the landing, which offers it again
        landing.findViewById(R.id.twoFactorPanel).performClick();
        AuthActivity auth = LoginSteps.waitForActivity(landing, AuthActivity.class);
        CountDownLatch worker = LoginSteps.holdWorker();
        auth.onBackPressed();
        LoginSteps.back(auth, landing);
        worker.countDown();
        LoginSteps.drainWorker();
        assertNull(shadowOf(landing).getNextStartedActivity());
        landing.findViewById(R.id.twoFactorPanel).performClick();
        LoginSteps.waitForActivity(landing, AuthActivity.class);
        assertFalse(Control.getInstance().isLoggedIn());
    }

    /** The landing's back arrow goes back to the login form, as the Back key does. */
    @Test public void itsBackArrowGoesBackToTheLoginForm() {
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "carol", "carol123");
        IbKeyLandingActivity landing = LoginSteps.waitForActivity(form, IbKeyLandingActivity.class);
        assertTrue(NavSteps.isBackButton(landing));
        landing.getTwsToolbar().getNavigationView().performClick();
        LoginSteps.idle();
        assertTrue(landing.isFinishing());
        LoginSteps.back(landing, form);
        assertFalse(form.isFinishing());
        assertFalse(Control.getInstance().isLoggedIn());
    }
}
