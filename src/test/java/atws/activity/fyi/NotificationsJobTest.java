/*
 * Checks the notification centre against the test's brokerage server, where the logged-in user
 * starts with two unread notifications. Small helpers read the drawer's badge and the list rows
 * with their unread marker, and the tests read the Notifications tab's count; all three are
 * compared as notifications are opened, pushed through the server and filtered by the settings
 * screen. Other tests reach the centre by an intent carrying a notification id, and with a pending
 * bulletin that makes it open on another tab.
 */
package atws.activity.fyi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class NotificationsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The drawer's badge of the notification centre. */
    private static String badge(Activity a) {
        for (int i = 0; i < NavSteps.menu(a).size(); i++) {
            MenuItem group = NavSteps.menu(a).getItem(i);
            for (int j = 0; group.hasSubMenu() && j < group.getSubMenu().size(); j++) {
                MenuItem item = group.getSubMenu().getItem(j);
                if (item.getTitle().toString().equals(a.getString(R.string.NOTIFICATIONS))) {
                    return ((TextView) item.getActionView().findViewById(R.id.counter)).getText().toString();
                }
            }
        }
        return null;
    }

    /**
     * Reads the first text view of the list's i-th child view, which is what the tests compare
     * against titles with or without the unread marker.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test public void notificationsAreListedCountedReadAndTheirSettingsKept() {
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        // The failure message reports both the badge and the unread counter, so a failed wait
        // shows which of the two lagged.
        assertTrue("badge " + badge(main) + ", unread " + atws.shared.fyi.FyiUnreadCounter.instance().getCount(), LoginSteps.waitFor(() -> "2".equals(badge(main))));
        NavSteps.select(main, main.getString(R.string.NOTIFICATIONS));
        NotificationActivity centre = (NotificationActivity) NavSteps.opened(main);

        // the newest first, unread ones marked
        assertTrue(LoginSteps.waitFor(() -> centre.findViewById(R.id.list_view) != null && ((ListView) centre.findViewById(R.id.list_view)).getChildCount() == 2));
        ListView rows = centre.findViewById(R.id.list_view);
        // Unread rows start with the dot marker and a space; once read, a row's text is the bare
        // title, as checked below.
        assertEquals("\u25CF Margin check", row(rows, 0));
        assertEquals("\u25CF Statement ready", row(rows, 1));

        // opening one shows it and marks it read
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        LoginSteps.idle();
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Your monthly statement is available.", text.getText().toString());
        // Row 1 loses its marker once opened, and the tab's count drops from 2 to 1.
        assertTrue(LoginSteps.waitFor(() -> row(rows, 1).equals("Statement ready")));
        TabLayout tabs = centre.findViewById(R.id.tabs); // its tab counts the unread ones
        assertTrue(LoginSteps.waitFor(() -> tabs.getTabAt(0).getText().toString().equals(centre.getString(R.string.NOTIFICATIONS) + " (1)")));

        // a new one is pushed: listed and counted
        server.notices().addFyi("alice", "TR", "Order filled", "Bought 100 ALPHA at 100.00");
        // The pushed notification is the newest, so it takes row 0, and the unread count goes from
        // 1 back to 2.
        assertTrue(LoginSteps.waitFor(() -> rows.getChildCount() == 3 && row(rows, 0).equals("\u25CF Order filled")
                && tabs.getTabAt(0).getText().toString().endsWith("(2)")));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(LoginSteps.waitFor(() -> row(rows, 0).equals("Order filled")));

        // the settings: trading notifications off, kept on the server, and none comes any more
        centre.findViewById(R.id.configure).performClick();
        FyiSettingsActivity settings = LoginSteps.next(centre, FyiSettingsActivity.class);
        LinearLayout switches = settings.findViewById(R.id.fyi_settings_list);
        // The settings list is filled from the server, so its four switches are awaited before any
        // of them is read.
        assertTrue(LoginSteps.waitFor(() -> switches.getChildCount() == 4));
        CheckBox trading = (CheckBox) switches.getChildAt(0);
        assertEquals("Trading", trading.getText().toString());
        assertTrue(trading.isChecked());
        trading.performClick();
        // Finishing and reopening the settings shows the unchecked Trading switch was kept, not
        // just left unchecked on screen.
        settings.finish();
        LoginSteps.back(settings, centre);
        centre.findViewById(R.id.configure).performClick();
        FyiSettingsActivity again = LoginSteps.next(centre, FyiSettingsActivity.class);
        LinearLayout kept = again.findViewById(R.id.fyi_settings_list);
        assertTrue(LoginSteps.waitFor(() -> kept.getChildCount() == 4 && !((CheckBox) kept.getChildAt(0)).isChecked()));
        assertTrue(((CheckBox) kept.getChildAt(1)).isChecked());
        assertNull(server.notices().addFyi("alice", "TR", "Order filled", "Sold 100 ALPHA")); // the server's list, shown, has it off

        // back on the screen below, the drawer's badge counts what is unread now
        again.finish();
        LoginSteps.back(again, centre);
        centre.finish();
        Activity under = main.isFinishing() ? NavSteps.blank : main; // the drawer collapsed the screens to its bottom one
        LoginSteps.back(centre, under);
        // Unread count by now: two at start, one opened (1), one pushed (2), that one opened (1);
        // the push after Trading was switched off returned null, so it added nothing.
        assertTrue(LoginSteps.waitFor(() -> "1".equals(badge(under))));
    }

    /** A screen started for a notification marks it read on the server too: the centre lists it read. */
    @Test public void screenStartedForANotificationMarksItRead() {
        QuotesActivity main = NavSteps.mainScreen();
        // addFyi returns the new notification's id, used as the intent extra; with the two unread
        // at start, the badge shows 3.
        String id = server.notices().addFyi("alice", "TR", "Order filled", "Bought 100 ALPHA at 100.00");
        NavSteps.openDrawer(main);
        assertTrue(LoginSteps.waitFor(() -> "3".equals(badge(main))));
        // The centre is started directly with the id extra, as a screen opened for that
        // notification would be.
        main.startActivity(new android.content.Intent(main, NotificationActivity.class).putExtra(atws.shared.fyi.FyiRouter.FYI_ID_EXTRA, id));
        NotificationActivity centre = LoginSteps.next(main, NotificationActivity.class);
        assertTrue(LoginSteps.waitFor(() -> {
            ListView rows = centre.findViewById(R.id.list_view);
            // Row 0 is the pushed notification; without the dot marker it is listed as read.
            return rows != null && rows.getChildCount() == 3 && row(rows, 0).equals("Order filled");
        }));
    }

    /** With a bulletin pending the centre opens on its tab; a notification pushed meanwhile is counted in the Notifications tab, there and back. */
    @Test public void countFollowsWhileAnotherTabIsShown() {
        QuotesActivity main = NavSteps.mainScreen();
        server.notices().addBulletin("alice", "<p>Holiday hours</p>");
        // The bulletin shows as a dialog fragment tagged bulletins on the main screen; the wait
        // covers both the fragment and its dialog being created.
        assertTrue(LoginSteps.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("bulletins") instanceof DialogFragment
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bulletins")).getDialog() != null));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bulletins")).dismiss(); // closed unread
        LoginSteps.idle();
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NOTIFICATIONS));
        NotificationActivity centre = (NotificationActivity) NavSteps.opened(main);
        TabLayout tabs = centre.findViewById(R.id.tabs);
        String title = centre.getString(R.string.NOTIFICATIONS);
        // With the bulletin still unread the centre opens on tab 1, while tab 0 counts the two
        // unread notifications.
        assertTrue(LoginSteps.waitFor(() -> tabs.getSelectedTabPosition() == 1 && tabs.getTabAt(0).getText().toString().equals(title + " (2)")));

        server.notices().addFyi("alice", "TR", "Order filled", "Bought 100 ALPHA at 100.00");
        assertTrue(LoginSteps.waitFor(() -> tabs.getTabAt(0).getText().toString().equals(title + " (3)")));

        // Clicking the tab's view switches back to the notifications list.
        tabs.getTabAt(0).view.performClick();
        assertTrue(LoginSteps.waitFor(() -> {
            ListView rows = centre.findViewById(R.id.list_view);
            return rows != null && rows.isShown() && rows.getChildCount() == 3 && row(rows, 0).equals("\u25CF Order filled");
        }));
        // Showing the list does not mark its rows read: the count is still 3 after the rows
        // appear.
        assertEquals(title + " (3)", tabs.getTabAt(0).getText().toString());
    }
}
