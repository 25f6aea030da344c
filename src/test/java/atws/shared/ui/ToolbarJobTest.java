/*
 * Exercises the app toolbar on two screens: on the main watchlists screen its navigation button is
 * the drawer's menu and back closes the drawer, while on the account screen, opened above it by a
 * tws link, the button is a back arrow next to working search and notification buttons. Both
 * checks go through the toolbar's own views: the title text read by title() and the navigation
 * view's content description. The notifications screen is closed before the back arrow is tried,
 * so the account screen is on top again when it finishes.
 */
package atws.shared.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.account.AccountActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.shared.util.ViewUtils;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ToolbarJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /**
     * The title view is typed as a plain View by the toolbar, hence the cast.
     */
    private static String title(TwsToolbar toolbar) {
        return ((TextView) toolbar.getTitleView()).getText().toString();
    }

    @Test public void titleBackSearchAndNotifications() {
        // the main screen: its title and the menu button, which opens the drawer
        QuotesActivity main = NavSteps.mainScreen();
        TwsToolbar toolbar = main.getTwsToolbar();
        assertEquals(main.getString(R.string.WATCHLISTS), title(toolbar));
        // The content description is what tells the navigation button's role apart: menu here,
        // back on a screen opened above.
        assertEquals(main.getString(R.string.NAV_MENU), toolbar.getNavigationView().getContentDescription());
        NavSteps.openDrawer(main);
        // Only a key-down is sent; the drawer closing while the main screen stays alive shows that
        // back was taken by the drawer.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // back closes the drawer
        assertTrue(NavSteps.drawerClosed(main));
        assertFalse(main.isFinishing());

        // a screen opened above it (by a link): its own title, back, search and notifications
        ViewUtils.openUrl(main, "tws://acn");
        AccountActivity account = LoginSteps.next(main, AccountActivity.class);
        toolbar = account.getTwsToolbar();
        assertEquals(account.getString(R.string.ACCOUNT), title(toolbar));
        assertEquals(account.getString(R.string.BACK), toolbar.getNavigationView().getContentDescription());

        toolbar.getSearchView().performClick();
        // Only the started intent is checked; the search screen itself is never driven.
        assertEquals(QueryContractActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

        toolbar.getNotificationView().performClick();
        NotificationActivity notifications = LoginSteps.next(account, NotificationActivity.class);
        assertEquals(account.getString(R.string.NOTIFICATIONS), title(notifications.getTwsToolbar()));
        notifications.finish();
        // Returning to the account screen keeps the toolbar used below attached to a live screen.
        LoginSteps.back(notifications, account);

        toolbar.getNavigationView().performClick();
        // On a screen opened above another, the back arrow finishes it.
        assertTrue(account.isFinishing());
    }
}
