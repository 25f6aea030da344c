/*
 * Reaches the debug screen the way a user would: five taps on the login form open the options,
 * where the debug key and menu are switched on, then a login and the drawer's Debug entry. The
 * tests then ping until stopped and check the counts and times, open the errors list, show a
 * tooltip and run the device-credential check. openDebugScreen and tab are package-level so other
 * tests can reuse them.
 */
package atws.activity.debug;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import AlvoVik.ActivationError;

import atws.activity.base.BaseActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.debug.ibkey.IbKeyErrorsActivity;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.quotes.QuotesActivity;
import atws.app.R;
import atws.shared.ui.tooltip.TooltipJobTest;
import stubs.brokerage.BrokerageServer;

/** The debug screen, shown in the drawer once the login options switched on the dev build and its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class DebugJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** From the program's start: the login options' secret key and debug menu, a login, the drawer's Debug entry. */
    static DebugActivity openDebugScreen() {
        LoginActivity form = LoginSteps.openLoginForm();
        // Five taps on fifthClickView are needed before the login options activity opens.
        for (int i = 0; i < 5; i++) {
            form.fifthClickView().performClick();
        }
        LoginOptionsActivity options = LoginSteps.next(form, LoginOptionsActivity.class);
        // The first fragment of the options activity is taken to be its preference screen.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) options.getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference("INVOKE_DEBUG_KEY").performClick();
        // Invoking the debug key must leave the DEV_BUILD box checked, or the Debug entry is not
        // offered.
        assertTrue(((CheckBoxPreference) fragment.findPreference("DEV_BUILD")).isChecked());
        fragment.findPreference("DEBUG_MENU").performClick();
        options.finish();
        // The options are finished and control waits to be back on the login form before logging
        // in.
        LoginSteps.back(options, form);

        LoginSteps.submit(form, "alice", "alice123");
        NavMenuBlankActivity blank = LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        // NavSteps keeps the blank activity in a static field, used by the drawer steps that
        // follow.
        NavSteps.blank = blank;
        BaseActivity<?> main = LoginSteps.next(blank, QuotesActivity.class);
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Debug");
        Activity debug = NavSteps.opened(main);
        // The message names whatever activity opened if it is not the debug screen.
        assertTrue(String.valueOf(debug), debug instanceof DebugActivity);
        // Waits through frames until the start button exists, so the screen's content is laid out
        // before any test taps it.
        NavSteps.frames(debug, () -> debug.findViewById(R.id.start) != null);
        return (DebugActivity) debug;
    }

    @Test public void pingCountsAndTimesUpdateUntilStopped() throws Exception {
        DebugActivity debug = openDebugScreen();
        TextView status = debug.findViewById(R.id.status);
        TextView stats = debug.findViewById(R.id.stats_data);
        ((TextView) debug.findViewById(R.id.ping_interval_text)).setText("1");
        debug.findViewById(R.id.start).performClick();
        // Two processed messages at a one-second interval show pings run and the stats refresh.
        assertTrue(LoginSteps.waitFor(() -> stats.getText().toString().startsWith("Msg processed: 2\n")));
        assertEquals("Ping with 1.0 seconds interval", status.getText().toString());
        // (?s) lets the leading .* span lines; the Slowest and Last lines end with a space before
        // the line break, which the pattern must keep.
        assertTrue(stats.getText().toString(), stats.getText().toString().matches("(?s).*Average time: \\d+\\.\\d+ ms\nFastest time: \\d+ ms\nSlowest time: \\d+ ms \nLast time: \\d+ ms \n"));

        debug.findViewById(R.id.stop).performClick();
        assertTrue(LoginSteps.waitFor(() -> "Inactive".equals(status.getText().toString())));
        String stopped = stats.getText().toString();
        // Waiting 1.5 s, longer than the one-second interval, gives a still-running ping time to
        // change the stats.
        Thread.sleep(1500);
        LoginSteps.idle();
        assertEquals("no more pings", stopped, stats.getText().toString());

        // pinging again, the screen is closed: its ping thread ends
        debug.findViewById(R.id.start).performClick();
        assertTrue(LoginSteps.waitFor(() -> status.getText().toString().startsWith("Ping with")));
        debug.finish();
        LoginSteps.leave(debug);
        // Closing the screen while pinging must end the thread named Debug Ping thread; the wait
        // checks every live thread's name.
        assertTrue(LoginSteps.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "Debug Ping thread".equals(t.getName()))));
    }

    /** Shows the tab at the position and returns the view of the id on it. */
    static android.view.View tab(DebugActivity debug, int position, int id) {
        ((ViewPager2) debug.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        // setCurrentItem is called without smooth scroll, then frames run until the view is both
        // found and shown on the chosen tab.
        NavSteps.frames(debug, () -> debug.findViewById(id) != null && debug.findViewById(id).isShown());
        return debug.findViewById(id);
    }

    @Test public void debugTabsOpenErrorsShowTooltipAndReportAuthentication() {
        DebugActivity debug = openDebugScreen();

        // Tab 1's alert action button opens the errors screen.
        tab(debug, 1, R.id.alertActionButton).performClick();
        IbKeyErrorsActivity errors = LoginSteps.next(debug, IbKeyErrorsActivity.class);
        RecyclerView list = errors.findViewById(R.id.errorsRecyclerView);
        assertTrue(NavSteps.frames(errors, () -> list.getChildCount() > 0));
        // The list has one item for each ActivationError constant, and its first row shows the
        // first constant's name.
        assertEquals(ActivationError.values().length, list.getAdapter().getItemCount());
        assertEquals(ActivationError.values()[0].name(), ((TextView) list.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        errors.finish();
        LoginSteps.back(errors, debug);

        String tooltip = debug.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE);
        // The watchlist tooltip text must be absent before tab 3's button is tapped, so it is that
        // tap that shows it.
        assertFalse(TooltipJobTest.texts(debug.getWindow().getDecorView()).contains(tooltip));
        tab(debug, 3, R.id.leftBelowButton).performClick();
        assertTrue(NavSteps.frames(debug, () -> TooltipJobTest.texts(debug.getWindow().getDecorView()).contains(tooltip)));

        // the authentication test: no finger enrolled, so the device's lock screen is asked; its result is reported
        ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) debug.getSystemService(Context.KEYGUARD_SERVICE));
        // A secure keyguard and device let the authentication test fall back to the device
        // credential.
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
        tab(debug, 2, R.id.auth).performClick();
        LoginSteps.idle();
        // The tap starts an activity for result with the confirm-device-credential action.
        ShadowActivity.IntentForResult confirm = shadowOf(debug).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());
        // Feeding RESULT_OK back for that intent yields the success toast.
        shadowOf(debug).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        LoginSteps.idle();
        assertEquals("Pin auth succeed", ShadowToast.getTextOfLatestToast());
    }
}
