package atws.activity.ibkey.challenge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import AlvoVik.ActivationError;
import atws.activity.ibkey.KeySteps;
import atws.activity.image.StartupActivity;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.AppInstance;
import atws.app.LoginSubscription;
import atws.app.R;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.LoginHandler;
import utils.AppLog;

/** A user whose device is registered logs in with the authenticator as the second factor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class AuthenticatorLoginJobTest {
    private BrokerageServer brokerage;
    private AuthenticatorServer server;
    private final CountDownLatch answerLet = new CountDownLatch(1);

    @Before public void setUp() throws Exception {
        brokerage = LoginSteps.startServer();
        server = KeySteps.startServer();
        // the brokerage asks the authenticator; its answer waits until the test lets it come (answerLet)
        brokerage.login().setAuthenticator(new LoginHandler.Authenticator() {
            @Override public String verifier(String user, String challenge) {
                return server.verifier(user, challenge);
            }

            @Override public boolean answers(String user, String challenge, String response) {
                try {
                    answerLet.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return false;
                }
                return server.answers(user, challenge, response);
            }
        });
    }

    @After public void tearDown() {
        LoginSteps.end(brokerage);
        server.stop();
    }

    /** The login's answer comes while the challenge screen that the good PIN closed is still resumed; the main screen comes all the same. */
    @Test public void logInWithPin() {
        assertNotNull(KeySteps.mainScreen(logIn("1357", true)));
    }

    /** A wrong PIN opens no keys; the login ends and its screen shows the authenticator's reason. */
    @Test public void wrongPinEndsTheLogin() {
        LoginActivity form = logIn("9999", false);
        assertTrue(LoginSteps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ActivationError.FAILED_TO_READ_DATA.getMessage().equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertFalse(form.isFinishing());
        assertFalse(AppInstance.instance().isLoggedIn());
    }

    /** A live login through the authenticator stays live: after Log Out the form still has Live chosen. */
    @Test public void liveLoginStaysLiveAfterLogOut() {
        QuotesActivity main = KeySteps.mainScreen(logIn("1357", false));
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NAV_LOGOUT));
        LoginActivity form = LoginSteps.waitForActivity(main, LoginActivity.class);
        assertEquals(0, ((TabLayout) form.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertNotEquals(View.VISIBLE, form.findViewById(R.id.simulated_trading_txt_id).getVisibility());
    }

    /**
     * From the program's start: alice registers this device, logs in and answers the login's challenge with the PIN; returns the
     * login screen. The login's answer comes once the challenge screen is gone, or (answerFirst) while that finishing screen is
     * still resumed: then the login is over before it pauses.
     */
    private LoginActivity logIn(String pin, boolean answerFirst) {
        StartupActivity welcome = KeySteps.welcome();
        KeySteps.register(welcome, server, "alice", "alice123", "1357");
        LoginActivity form = KeySteps.trade(welcome, "alice", "alice123");
        // so far the device only used the free authenticator: the form offers to open an account
        assertTrue(LoginSteps.signUpPrompted(form));

        // the login's challenge comes with it: only the PIN is asked
        IbKeyChallengeActivity challenge = LoginSteps.waitForActivity(form, IbKeyChallengeActivity.class);
        View screen = KeySteps.fragment(challenge, "ChallengeTag");
        assertEquals(View.GONE, screen.findViewById(R.id.challengeInputLayout).getVisibility());
        KeySteps.type(screen, R.id.pinInputLayout, pin);
        KeySteps.click(screen, R.id.generatePasscodeLoginButton);
        assertTrue(LoginSteps.waitFor(challenge::isFinishing));
        if (answerFirst) {
            answerLet.countDown();
            // the login's last step, the navigation to the main screen, has come: done on the challenge screen, or waiting
            LoginSubscription login = AppInstance.instance().getLoginSubscription();
            String resumed = challenge + ").onResume()";
            assertTrue(LoginSteps.waitFor(() -> {
                String log = AppLog.getLogText();
                return "NavMenuState".equals(String.valueOf(login.state()))
                        || log.substring(Math.max(0, log.lastIndexOf(resumed))).contains("AppInstance.prepareNavigation()");
            }));
            LoginSteps.drainWorker();
        }
        LoginSteps.back(challenge, form);
        answerLet.countDown();
        return form;
    }
}
