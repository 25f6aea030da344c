/*
 * Drives the bulletins flow under Robolectric against a stub brokerage server that each test
 * starts and logs in to, then ends. The test adds bulletins at the server, waits for the dialog
 * fragment tagged "bulletins", and pages through it with the prev and next buttons. It checks the
 * count text, the HTML last loaded into the web view, and the server's read marks. A further
 * bulletin, dismissed unread, is then shown and marked read in the notification centre's tab.
 */
package atws.activity.bulletin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.fyi.NotificationActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class BulletinsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String shown(View root) {
        // Reads the data of the web view's latest loadDataWithBaseURL call through its Robolectric
        // shadow, so it reflects only the bulletin loaded last.
        return shadowOf((WebView) root.findViewById(R.id.bulletin_web_view)).getLastLoadDataWithBaseURL().data;
    }

    /** The bulletins dialog over the screen, once shown. */
    private static View dialogView(FragmentActivity a) {
        // The dialog appears only once the bulletins reach the app, so the fragment is awaited
        // before its dialog is read.
        assertTrue("no bulletins dialog", LoginSteps.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("bulletins") != null));
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("bulletins")).getDialog();
        // The dialog can exist before its layout is inflated, so this waits for the count view;
        // the decor view lets lookups search the whole dialog window.
        assertTrue(LoginSteps.waitFor(() -> d.findViewById(R.id.bulletin_count_index) != null));
        return d.getWindow().getDecorView();
    }

    @Test public void bulletinsShowInTheirDialogAndTabAndCountAsReadOnceShown() {
        QuotesActivity main = NavSteps.mainScreen();
        int first = server.notices().addBulletin("alice", "<p>Exchange closed on Monday</p>");
        int second = server.notices().addBulletin("alice", "<p>New margin rules</p>");

        View dialog = dialogView(main);
        assertTrue(LoginSteps.waitFor(() -> text(dialog, R.id.bulletin_count_index).equals("Bulletin 1 of 2")));
        assertTrue(shown(dialog).contains("Exchange closed on Monday"));
        // On the first bulletin there is nothing before it; INVISIBLE rather than GONE keeps the
        // button's place in the layout.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.prev_button).getVisibility());
        dialog.findViewById(R.id.next_button).performClick();
        assertEquals("Bulletin 2 of 2", text(dialog, R.id.bulletin_count_index));
        assertTrue(shown(dialog).contains("New margin rules"));
        // On the last bulletin next turns into Done.
        assertEquals("Done", text(dialog, R.id.next_button));
        dialog.findViewById(R.id.prev_button).performClick();
        assertEquals("Bulletin 1 of 2", text(dialog, R.id.bulletin_count_index));
        // Back to 2 of 2, so the click below lands on Done.
        dialog.findViewById(R.id.next_button).performClick();

        // each bulletin shown half a second counts as read; Done closes the dialog
        assertTrue(LoginSteps.waitFor(() -> server.notices().isBulletinRead("alice", first) && server.notices().isBulletinRead("alice", second)));
        dialog.findViewById(R.id.next_button).performClick();
        assertTrue(LoginSteps.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("bulletins") == null));

        // a new one: the dialog closed unread leaves it pending, and the drawer opens the notification centre on its tab
        int third = server.notices().addBulletin("alice", "<p>Holiday hours</p>");
        dialogView(main);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bulletins")).dismiss();
        // Lets the dismissal run before the read state is checked; closed at once, the bulletin
        // was never shown long enough to count as read.
        LoginSteps.idle();
        assertFalse(server.notices().isBulletinRead("alice", third));
        NavSteps.openDrawer(main);
        NavSteps.select(main, main.getString(R.string.NOTIFICATIONS));
        Activity opened = NavSteps.opened(main);
        assertEquals(NotificationActivity.class, opened.getClass());
        View tab = opened.getWindow().getDecorView();
        // The tab counts all three bulletins, the two read ones included, and stands on the
        // newest: 3 of 3.
        assertTrue(NavSteps.frames(opened, () -> tab.findViewById(R.id.bulletin_count_index) != null
                && text(tab, R.id.bulletin_count_index).equals("Bulletin 3 of 3")));
        assertTrue(shown(tab).contains("Holiday hours"));
        // Shown in the tab, the bulletin the dialog left pending is now marked read.
        assertTrue(LoginSteps.waitFor(() -> server.notices().isBulletinRead("alice", third)));
    }
}
