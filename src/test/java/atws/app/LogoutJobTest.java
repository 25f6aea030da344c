package atws.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.connection.auth2.ChallengeAnswer;
import com.connection.auth2.ChallengeMessage;
import com.connection.auth2.CryptoHelper;
import com.connection.auth2.Frame;
import com.connection.auth2.TlvBuilder;
import com.google.android.material.navigation.NavigationView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.control.Control;
import app.control.DisconnectReason;
import app.control.StandInSession;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuoteSteps;
import atws.activity.quotes.QuotesActivity;
import atws.shared.app.AutoLogout;
import atws.shared.app.DisconnectTracker;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class LogoutJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** Logs in (from the start, or on the login screen the last logout opened) and opens the main screen. */
    private Activity logIn(Activity from) {
        LoginActivity form = from == null ? LoginSteps.openLoginForm() : LoginSteps.waitForActivity(from, LoginActivity.class);
        LoginSteps.submit(form, "alice", "alice123");
        return LoginSteps.next(LoginSteps.waitForActivity(form, NavMenuBlankActivity.class), QuotesActivity.class);
    }

    @Test public void autoLogoutLogoutAndServerDisconnect() throws Exception {
        // the connection drops while the app is in the background (before any timer is due): auto logout drops the
        // session at once, and restores it (a restored session: the screen stays) when the user returns
        Activity main = logIn(null);
        LoginSteps.toBackground();
        server.sessions().get(0).close();
        StandInSession.waitFor("the drop", () -> AutoLogout.getState() == AutoLogout.LogoutState.DROP_CONNECTION);
        LoginSteps.toForeground(main);
        assertTrue(LoginSteps.waitFor(() -> server.sessions().size() == 1 && AppInstance.instance().isLoggedIn()));
        assertTrue(Control.getInstance().wasRestored());

        // auto logout: the app stays in the background past the idle time (15 minutes)
        LoginSteps.toBackground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(AutoLogout.LogoutState.DROP_CONNECTION, AutoLogout.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(AutoLogout.LogoutState.TIMEOUT_LOGOUT, AutoLogout.getState());
        assertEquals(DisconnectReason.AUTO_LOGOUT, DisconnectTracker.lastReason());
        assertFalse(AppInstance.instance().isLoggedIn());

        // logout from the navigation menu ends the session on the server too, once the watchlists are exported:
        // the next login shows the page last shown
        main = logIn(main);
        QuoteSteps.openTab((QuotesActivity) main, "Energy");
        ((NavigationView) main.findViewById(R.id.nav_menu_nav_view)).getMenu().performIdentifierAction(R.id.footer_group, 0);
        assertTrue(LoginSteps.waitFor(() -> server.sessions().isEmpty()));
        assertFalse(AppInstance.instance().isLoggedIn());

        // the same user logs in elsewhere: the server ends this session, the app tells why
        main = logIn(main);
        assertEquals("Energy", ((QuotesActivity) main).getCurrentAdapter().getPage().getName());
        logInElsewhere("alice", "alice123");
        assertTrue(LoginSteps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals(DisconnectReason.COMPETITION_CANCEL, Control.getInstance().getDisconnectReason());
        assertEquals(TwsApp.instance().getString(R.string.COMPETITION), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void sessionExpiredByTheServer() {
        // hugo's sessions last 10 seconds: the server ends his as expired, the login screen tells it in the
        // session-expired dialog, which offers him to log out
        LoginActivity form = LoginSteps.openLoginForm();
        LoginSteps.submit(form, "hugo", "hugo123");
        NavMenuBlankActivity blank = LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        LoginActivity again = LoginSteps.waitForActivity(blank, LoginActivity.class);
        assertTrue(LoginSteps.waitFor(() -> ShadowDialog.getLatestDialog() instanceof atws.shared.dialog.SuppressibleDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().getOwnerActivity() == again));
        atws.shared.dialog.SuppressibleDialog expired = (atws.shared.dialog.SuppressibleDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your Trader trading session has expired.", expired.getMessageView().getText().toString());
        assertEquals("Log out", expired.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(again.isFinishing());
        assertEquals(DisconnectReason.AUTH_ERROR, Control.getInstance().getDisconnectReason());
    }

    /** Another device logs the user in (the login frames the stand-in reads). */
    private void logInElsewhere(String user, String password) throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.port())) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.write(new Frame(Frame.AUTH_QUERY, TlvBuilder.create().append("1").append(user).append("1").append("0").append((String) null).build()).toBytes());
            byte[] frame = Frame.read(in);
            ChallengeMessage challenge = new ChallengeMessage();
            challenge.parse(frame.length, frame, 0);
            byte[] answer = CryptoHelper.getInstance().answer(challenge.getPayload(), password);
            out.write(new Frame(Frame.CHALLENGE_ANSWER, new ChallengeAnswer(answer, challenge.getNonce()).toBytes()).toBytes());
            assertEquals(Frame.AUTH_RESULT, Frame.classIdOf(Frame.read(in)));
        }
    }
}
