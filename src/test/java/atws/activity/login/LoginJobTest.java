package atws.activity.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.control.Control;
import app.control.LoginError;
import atws.activity.ibkey.KeySteps;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.links.MobileTourActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppInstance;
import atws.app.R;
import atws.shared.app.AccountInfo;
import atws.shared.persistent.UserPersistentStorage;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class LoginJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void logInWithPassword() {
        // alice's stored settings name her main screen
        AccountInfo.setCurrentUser("alice");
        UserPersistentStorage.instance().setMainActivityClass(PortfolioActivity.class);
        AccountInfo.setCurrentUser(null);
        LoginActivity form = LoginSteps.openLoginForm();
        // a new install's first form: no sign-up prompt (that is for users of the free authenticator only)
        assertFalse(LoginSteps.signUpPrompted(form));

        // an empty user name is stopped by the form itself: no connection is made
        LoginSteps.submit(form, "", "alice123");
        assertEquals(form.getString(R.string.ENTER_USERNAME), ShadowToast.getTextOfLatestToast());
        assertNull(AppInstance.instance().getCredentials());

        // a wrong password: the server refuses, the form stays with LoginError's message
        LoginSteps.submit(form, "alice", "alice12");
        // (the "Connecting..." progress dialog comes first)
        assertTrue(LoginSteps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && LoginError.INVALID_CREDENTIALS.message().equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertFalse(form.isFinishing());
        assertEquals("", ((TextView) form.findViewById(R.id.edit_password)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the right password: the navigation menu's blank screen, then the main screen
        LoginSteps.submit(form, "alice", "alice123");
        NavMenuBlankActivity blank = LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        assertEquals(PortfolioActivity.class.getName(), shadowOf(blank).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Control.getInstance().isLoggedIn());
    }

    @Test public void passwordExpiry() {
        LoginActivity form = LoginSteps.openLoginForm();

        // an expired password: the login is refused with its message
        LoginSteps.submit(form, "fred", "fred123");
        assertTrue(LoginSteps.waitFor(() -> shows(form.getString(R.string.YOUR_PWD_IS_EXPIED))));
        assertFalse(Control.getInstance().isLoggedIn());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // 5 days left: the warning, and once it is read the login goes on
        LoginSteps.submit(form, "erin", "erin123");
        assertTrue(LoginSteps.waitFor(() -> shows(form.getString(R.string.YOUR_PWD_WILL_EXPIRE, "5"))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        assertTrue(Control.getInstance().isLoggedIn());
    }

    @Test public void mobileTourAfterTheFirstLogin() {
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "alice", "alice123");
        // the tour opens over the login screen before the login finishes (the navigation menu's screen)
        List<Intent> order = new ArrayList<>();
        assertTrue(LoginSteps.waitFor(() -> {
            Intent i;
            for (int at = order.size(); (i = shadowOf(form).getNextStartedActivity()) != null; ) {
                order.add(at, i); // Robolectric hands the newest first
            }
            return order.stream().anyMatch(i2 -> i2.getComponent().getClassName().equals(NavMenuBlankActivity.class.getName()));
        }));
        List<String> names = order.stream().map(i -> i.getComponent().getClassName()).collect(Collectors.toList());
        int tourAt = names.indexOf(MobileTourActivity.class.getName());
        assertTrue(names.toString(), tourAt >= 0 && tourAt < names.indexOf(NavMenuBlankActivity.class.getName()));
        MobileTourActivity tour = LoginSteps.open(form, MobileTourActivity.class, order.get(tourAt));
        // the tour's page is the server's tour link; the close icon closes it
        WebView page = tour.findViewById(R.id.tourWebView);
        assertTrue(LoginSteps.waitFor(() -> "https://help.example/tour".equals(shadowOf(page).getLastLoadedUrl())));
        tour.findViewById(R.id.tourCloseIcon).performClick();
        LoginSteps.idle();
        assertTrue(tour.isFinishing());

        // the next login shows no tour
        LoginSteps.back(tour, form);
        AppInstance.instance().getSession().logout();
        LoginActivity again = LoginSteps.waitForActivity(form, LoginActivity.class);
        LoginSteps.submit(again, "alice", "alice123");
        List<String> started = new ArrayList<>();
        assertTrue(LoginSteps.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(again).getNextStartedActivity()) != null) {
                started.add(i.getComponent().getClassName());
            }
            return started.contains(NavMenuBlankActivity.class.getName());
        }));
        LoginSteps.idle();
        assertFalse(started.contains(MobileTourActivity.class.getName()) || shadowOf(again).getNextStartedActivity() != null);
    }

    @Test public void lockedAccountAsksForTheContactUsPin() {
        // lena's account is locked: her login is refused, and the challenge screen asks the PIN the help desk knows her by
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "lena", "lena123");
        IbKeyChallengeActivity challenge = LoginSteps.waitForActivity(form, IbKeyChallengeActivity.class);
        View screen = KeySteps.fragment(challenge, "ChallengeTag");
        assertEquals(View.GONE, screen.findViewById(R.id.challengeInputLayout).getVisibility());
        KeySteps.type(screen, R.id.pinInputLayout, "2468");
        KeySteps.click(screen, R.id.generatePasscodeLoginButton);
        assertTrue(challenge.isFinishing());
        String kept = form.getSharedPreferences("auth_tokens", 0).getString("contact.token", null);
        assertEquals("2468", atws.security.Crypto.decrypt(kept));

        LoginSteps.back(challenge, form);
        assertTrue(LoginSteps.waitFor(() -> shows("The account is locked: please contact us")));
        assertFalse(Control.getInstance().isLoggedIn());
    }

    private static boolean shows(String message) {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
    }
}
