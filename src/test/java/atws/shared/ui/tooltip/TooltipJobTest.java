package atws.shared.ui.tooltip;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;

import atws.activity.base.BaseActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class TooltipJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
        // the cloud watchlist library is new for this user (an upgraded account; feature bit 62)
        server.state().setAllowedFeatures(new BigInteger(server.state().allowedFeatures()).setBit(62).toString());
        PersistentSettings.instance.putString("ACCOUNT_TYPE", "UPGRADE");
        // the factory reads the account type once a process; earlier tests of this JVM made one
        java.lang.reflect.Field factory = TooltipFactory.class.getDeclaredField("instance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The text views of the view tree, joined. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test public void tooltipShowsOnceAndItsDismissalIsSaved() {
        // the main screen asked about the import first (no tooltip then); the next watchlist screen shows it
        QuotesActivity start = NavSteps.mainScreen();
        if (!NavSteps.importDeclined) {
            NavSteps.declineImport(start, true);
        }
        String message = start.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE);
        NavSteps.openDrawer(start);
        NavSteps.select(start, "Portfolio");
        BaseActivity<?> portfolio0 = (BaseActivity<?>) NavSteps.opened(start);
        NavSteps.openDrawer(portfolio0);
        NavSteps.select(portfolio0, "Watchlists");
        QuotesActivity main = (QuotesActivity) NavSteps.opened(portfolio0);
        View window = main.getWindow().getDecorView();
        assertTrue(NavSteps.frames(main, () -> texts(window).contains(message)));

        // a touch closes it, and the user's settings keep that
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, window.getWidth() / 2f, window.getHeight() / 2f, 0));
        assertFalse(texts(window).contains(message));
        assertTrue(UserPersistentStorage.instance().getDismissedTooltips().contains("watchlist_library"));

        // the next time the screen opens, it does not show
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Portfolio");
        BaseActivity<?> portfolio = (BaseActivity<?>) NavSteps.opened(main);
        NavSteps.openDrawer(portfolio);
        NavSteps.select(portfolio, "Watchlists");
        QuotesActivity again = (QuotesActivity) NavSteps.opened(portfolio);
        NavSteps.frames(again, () -> false);
        assertFalse(texts(again.getWindow().getDecorView()).contains(message));
    }
}
