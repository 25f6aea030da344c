package atws.activity.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.control.Control;
import app.control.LoginError;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.app.AppInstance;
import atws.app.R;
import atws.shared.app.AccountInfo;
import atws.shared.persistent.UserPersistentStorage;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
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

    private static boolean shows(String message) {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
    }
}
