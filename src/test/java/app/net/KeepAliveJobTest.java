package app.net;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.Control;
import app.control.DisconnectReason;
import app.control.StandInSession;
import messages.MessageConstants;
import stubs.brokerage.BrokerageServer;

/** Control connects, PingThread's heartbeats keep the session, a missed pong drops it, the server's logout and redirect are handled. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveJobTest {
    private StandInSession s;
    private BrokerageServer other;

    @Before public void setUp() throws Exception {
        s = new StandInSession();
        // the login tells the app: a ping every 1.5 s, its answer awaited 1 s (each ping restarts the wait, so it is the shorter)
        s.server.login().setHeartbeat(1500, 1000);
    }

    @After public void tearDown() {
        s.stop();
        if (other != null) {
            other.stop();
        }
    }

    @Test public void heartbeatsKeepTheSessionAndAMissedPongDropsIt() {
        // Registered before login, so every heartbeat answer from the start is counted.
        AtomicInteger pongs = s.count(MessageConstants.HEARTBEAT);
        s.login();
        StandInSession.waitFor("three answered pings", () -> pongs.get() >= 3);
        assertTrue(Control.getInstance().isLoggedIn());

        // From here on, pings go unanswered, so the 1 s answer wait runs out.
        s.server.setAnswerPings(false);
        StandInSession.waitFor("the pong timeout", () -> !Control.getInstance().isConnected());
        assertEquals(DisconnectReason.MESSAGE_TIMEOUT, Control.getInstance().getDisconnectReason());
        assertFalse(Control.getInstance().isLoggedIn());
    }

    @Test public void serverRedirectMovesTheSessionAndLogoutEndsIt() throws Exception {
        s.login();
        other = new BrokerageServer();
        int port = other.start(0);

        s.server.pushLogout("127.0.0.1:" + port);
        StandInSession.waitFor("the session on the other server", () -> other.sessions().size() == 1 && Control.getInstance().isLoggedIn()
                && Control.getInstance().getConnection().getParams().getPort() == port && Control.getInstance().getSelectedAccount() != null);
        assertEquals("alice", other.sessions().get(0).user());
        assertTrue(Control.getInstance().wasRestored());
        StandInSession.waitFor("the first server's session to end", () -> s.server.sessions().isEmpty());

        // A logout with no address only ends the session: the app disconnects, no account is
        // selected, and the features loaded at login are reset.
        other.pushLogout(null);
        StandInSession.waitFor("the logout to end the session", () -> !Control.getInstance().isConnected() && Control.getInstance().getSelectedAccount() == null);
        assertEquals(DisconnectReason.REGULAR, Control.getInstance().getDisconnectReason());
        assertFalse(Control.getInstance().getReadOnlyState().featuresLoaded());
    }
}
