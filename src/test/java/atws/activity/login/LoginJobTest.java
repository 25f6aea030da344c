package atws.activity.login;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import atws.activity.navmenu.NavMenuBlankActivity;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        server.stop();
    }

    @Test public void logInWithPassword() {
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "alice", "alice123");
        NavMenuBlankActivity blank = LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        System.out.println("NEXT " + org.robolectric.Shadows.shadowOf(blank).getNextStartedActivity());
    }

    @Test public void wrongPassword() {
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "alice", "nope");
        LoginSteps.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d != null && d.isShowing()));
        if (d instanceof androidx.appcompat.app.AlertDialog) System.out.println("MSG " + ((android.widget.TextView) d.findViewById(android.R.id.message)).getText());
        if (d instanceof android.app.AlertDialog) System.out.println("MSG " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage());
        System.out.println("NEXT " + org.robolectric.Shadows.shadowOf(form).getNextStartedActivity());
        System.out.println("PWD '" + ((android.widget.TextView) form.findViewById(atws.app.R.id.edit_password)).getText()+"'");
    }

    @Test public void emptyUser() {
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "", "x");
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
