/*
 * Exercises the navigation drawer after logging in as alice. The first test checks the drawer's
 * ordered titles and waits for a Calendar entry once the server allows one more feature. It then
 * selects entries one by one, checks which screen each opens and moves on from that screen when it
 * has a drawer. The second test expands the Feedback group and checks the intents its three
 * entries start.
 */
package atws.activity.menu;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import atws.activity.account.AccountActivity;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.base.BaseActivity;
import atws.activity.calendar.CalendarActivity;
import atws.activity.config.ConfigurationActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.homepage.HomepageActivity;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.links.AboutLinksActivity;
import atws.activity.links.LinksListActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import stubs.brokerage.BrokerageServer;

/**
 * The shadow lets Activity's own managed dialogs run, as in the login tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class DrawerJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void drawerListsTheUsersItemsAndOpensTheirScreens() throws Exception {
        // mainScreen logs in, reaches the watchlists screen over NavMenuBlankActivity and declines
        // the watchlist import question if it shows.
        BaseActivity<?> main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        List<String> titles = NavSteps.titles(main);
        // NavSteps.titles lists only visible entries and puts a group's entries in place of the
        // group's own title, so "Feedback" shows here but its hidden entries do not.
        assertEquals(Arrays.asList("Home", "Order Ticket", "Order Wheel", "Portfolio", main.getString(R.string.IBOT), "Convert Currency", "Account",
                "Watchlists", "Orders & Trades", "Account Management", "Tax Optimizer", "Option Exercise", "Scanners", "Notifications", "Alerts",
                "News & Video", "Research", "Register Second Factor", "Configuration", "Help", "Feedback", main.getString(R.string.NAV_LOGOUT)), titles);

        // the server allows the user more: the open drawer lists the new items
        server.pushFeatures(new java.math.BigInteger(server.state().allowedFeatures()).setBit(59).toString());
        // The drawer stays open; the new features arrive asynchronously, so this waits for the
        // open drawer's menu to list Calendar without reopening it.
        assertTrue(LoginSteps.waitFor(() -> NavSteps.titles(main).contains("Calendar")));

        // A LinkedHashMap keeps insertion order. Each entry is selected from the screen the
        // previous step left as current, so reordering changes the path walked.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Home", HomepageActivity.class);
        screens.put("Order Ticket", QueryContractActivity.class);
        screens.put("Portfolio", PortfolioActivity.class);
        screens.put(main.getString(R.string.IBOT), IBBotActivity.class);
        screens.put("Account", AccountActivity.class);
        screens.put("Orders & Trades", OrdersTradesActivity.class);
        screens.put("Option Exercise", OptionExerciseListActivity.class);
        screens.put("Scanners", ScannersListActivity.class);
        screens.put("Calendar", CalendarActivity.class);
        screens.put("Notifications", NotificationActivity.class);
        screens.put("Alerts", AlertsListActivity.class);
        screens.put("News & Video", NewsAndVideoActivity.class);
        screens.put("Configuration", ConfigurationActivity.class);
        screens.put("Research", LinksListActivity.class);
        screens.put("Help", AboutLinksActivity.class);
        screens.put("Watchlists", QuotesActivity.class);
        Activity current = main;
        for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
            NavSteps.select(current, e.getKey());
            // opened goes back to the blank screen first when current is finishing, then opens the
            // next started intent. It gives null when nothing was started.
            Activity opened = NavSteps.opened(current);
            if (opened == null) {
                opened = NavSteps.blank; // nothing started: the stack collapsed to the drawer's bottom screen
                assertTrue(NavSteps.frames(opened, () -> NavSteps.blank.navigationDrawer().isShown()));
            }
            // The title is the assertion message, so a failure names the entry.
            assertEquals(e.getKey(), e.getValue(), opened.getClass());
            assertFalse(e.getKey(), opened.isFinishing());
            // the navigation button does what its icon shows: the back arrow goes back, the drawer button opens the drawer
            if (opened instanceof BaseActivity && NavSteps.isBackButton((BaseActivity<?>) opened)) {
                ((BaseActivity<?>) opened).getTwsToolbar().getNavigationView().performClick();
                // Tapping the back arrow must finish the screen.
                assertTrue(e.getKey() + " did not go back", opened.isFinishing());
            } else if (opened instanceof BaseActivity) {
                NavSteps.openDrawer((BaseActivity<?>) opened);
            }
            // A screen becomes the next starting point only when it is still open and has a
            // drawer; otherwise it is finished and the test goes back.
            if (!opened.isFinishing() && ((BaseActivity<?>) opened).navigationDrawer() != null) {
                current = opened;
            } else {
                // When the previous screen finished too, the navigation collapsed the stack, so
                // the way back lands on the blank screen at its bottom.
                current = current.isFinishing() ? NavSteps.blank : current;
                opened.finish();
                LoginSteps.back(opened, current);
            }
        }
    }

    /**
     * Feedback is a group whose entries stay hidden until the group itself is selected.
     */
    @Test public void feedbackSectionExpandsAndItsItemsStartTheirPages() {
        BaseActivity<?> main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        String rate = "Do you like Trader?";
        String feedback = main.getString(R.string.PROVIDE_FEEDBACK);
        String beta = main.getString(R.string.BETA_VERSION);
        assertFalse(NavSteps.titles(main).contains(rate));
        NavSteps.select(main, "Feedback");
        // Selecting the group shows all three of its entries.
        assertTrue(NavSteps.titles(main).containsAll(Arrays.asList(rate, feedback, beta)));

        NavSteps.select(main, rate);
        // The rating entry opens a screen from main, and that screen in turn starts the store page
        // for the atws.app package.
        Activity rating = NavSteps.opened(main);
        Intent store = shadowOf(rating).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=atws.app"), store.getData());

        NavSteps.select(main, feedback);
        // The feedback entry starts the assistant directly from main, telling it why through the
        // "atws.bot.intent.id" extra.
        Intent assistant = shadowOf(main).getNextStartedActivity();
        assertEquals(IBBotActivity.class.getName(), assistant.getComponent().getClassName());
        assertEquals("feedback", assistant.getStringExtra("atws.bot.intent.id"));

        NavSteps.select(main, beta);
        // The beta entry starts a view of the app's testing page on the store.
        assertEquals(Uri.parse("https://play.google.com/apps/testing/atws.app"), shadowOf(main).getNextStartedActivity().getData());
    }
}
