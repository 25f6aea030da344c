/*
 * Logs out from the drawer twice. With the Close All override set, Log Out asks first: Cancel
 * keeps the session, while OK ends it at the server and opens the login screen. After logging in
 * again with the override cleared, Log Out ends the session at once.
 */
package atws.activity.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.control.Control;
import atws.activity.base.BaseActivity;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.app.AppInstance;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/**
 * The shadow lets the app's managed dialogs run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class LogoutFromDrawerJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        // the override is the process's (a static): later tests get the server's Close All feature again
        org.robolectric.util.ReflectionHelpers.setStaticField(app.control.AllowedFeatures.class, "closeAllOverride", null);
        // The server is ended after the static is reset, so nothing in between sees the override.
        LoginSteps.end(server);
    }

    @Test public void logOutFromTheDrawerAskingFirstWhenSet() {
        // with the confirmation set: the drawer's Log Out asks; Cancel keeps the session
        Control.getInstance().getReadOnlyState().setCloseAllOverride(true);
        BaseActivity<?> main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NAV_LOGOUT));
        // The newest dialog is the confirmation that the Log Out entry showed.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The drawer has closed by the time the question shows.
        assertTrue(NavSteps.drawerClosed(main));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs the Cancel handler before the session is checked.
        LoginSteps.idle();
        assertTrue(AppInstance.instance().isLoggedIn());
        // Exactly one server session remains: Cancel neither ended it nor started another.
        assertEquals(1, server.sessions().size());

        // OK logs out: the server ends the session and the login screen opens
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NAV_LOGOUT));
        ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously, so this waits for the server's session list to empty.
        assertTrue(LoginSteps.waitFor(() -> server.sessions().isEmpty()));
        assertFalse(AppInstance.instance().isLoggedIn());
        LoginActivity login = LoginSteps.waitForActivity(main, LoginActivity.class);

        // without it, Log Out logs out at once
        Control.getInstance().getReadOnlyState().setCloseAllOverride(false);
        LoginSteps.submit(login, "alice", "alice123");
        // After login the app passes through NavMenuBlankActivity before the watchlists screen,
        // which becomes the new main screen.
        main = LoginSteps.next(LoginSteps.waitForActivity(login, atws.activity.navmenu.NavMenuBlankActivity.class), atws.activity.quotes.QuotesActivity.class);
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NAV_LOGOUT));
        // No question is answered here: the session must end from the selection alone.
        assertTrue(LoginSteps.waitFor(() -> server.sessions().isEmpty()));
        assertFalse(AppInstance.instance().isLoggedIn());
        LoginSteps.waitForActivity(main, LoginActivity.class);
    }
}
