package app.control;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.connection.connect.ConnectionSettings;
import com.connection.connect.MessageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.net.RequestOptions;
import atws.activity.launcher.LauncherActivity;
import atws.app.AppInstance;
import callback.ResponseCallback;
import credentials.LoginCredentials;
import messages.FeatureUpdateMessage;
import stubs.brokerage.BrokerageServer;

/**
 * For the channel's job tests: the brokerage stand-in on a free port with the app's connection settings
 * pointed at it, and the app started and logged in the way the program does it.
 */
public class StandInSession {
    public final BrokerageServer server = new BrokerageServer();
    private final List<MessageListener> m_listeners = new ArrayList<>();
    private final List<ActivityController<?>> m_screens = new ArrayList<>();

    public StandInSession() throws IOException {
        ConnectionSettings.setAll("127.0.0.1", server.start(0));
    }

    /** Starts the app as the launcher does, then logs alice in as the login screen does; waits for the session's accounts and the login's end. */
    public void login() {
        open(LauncherActivity.class);
        AppInstance.instance().getLoginSubscription().setCredentials(new LoginCredentials("alice", "alice123", null, false));
        waitFor("the session", () -> Control.getInstance().isLoggedIn() && Control.getInstance().getSelectedAccount() != null
                && atws.shared.app.AccountInfo.getCurrentUser() != null);
    }

    /** Builds the screen and brings it up (resumed); stop() destroys it. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        m_screens.add(c);
        return c;
    }

    /** Counts the messages of a type that reach the app. */
    public AtomicInteger count(final String type) {
        final AtomicInteger n = new AtomicInteger();
        MessageListener l = new MessageListener() {
            @Override public void onMessage(FeatureUpdateMessage message) {
                if (type.equals(message.getType())) {
                    n.incrementAndGet();
                }
            }
        };
        m_listeners.add(l);
        Control.getInstance().addMessageListener(l);
        return n;
    }

    /** Waits for the answer of a ping: what the server sent before it has been handled. */
    public static void roundTrip() {
        final AtomicInteger done = new AtomicInteger();
        Control.getInstance().sendPing(RequestOptions.create(), new ResponseCallback() {
            @Override protected void onResponse(FeatureUpdateMessage message) {
                done.incrementAndGet();
            }
        });
        waitFor("a ping's answer", () -> done.get() > 0);
    }

    /** Idles the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited 30 s for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() {
        for (MessageListener l : m_listeners) {
            Control.getInstance().removeMessageListener(l);
        }
        Control.getInstance().disconnect("test end", false);
        for (ActivityController<?> c : m_screens) {
            c.close();
        }
        server.stop();
    }
}
