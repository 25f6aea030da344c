package atws.activity.quotes;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.control.StandInSession;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.ContractDetailsJobTest;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SearchSteps;
import atws.app.R;
import atws.shared.app.AccountInfo;
import atws.shared.app.WorkerThread;
import atws.shared.persistent.UserPersistentStorage;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class CloudListsJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void theUsersListsComeFromTheCloudAndChangesGoThere() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = NavSteps.mainScreen();
        assertEquals(Arrays.asList("Tech", "Energy", "Top Movers"), QuoteSteps.tabs(main));
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));

        // a rename and a new page are saved in the cloud when the user leaves the screen
        QuoteSteps.menu(main, main.getString(R.string.RENAME_WATCHLIST));
        QuoteSteps.enter("Tech Giants");
        assertTrue(cloud.received().toString(), QuoteSteps.waitFor(() -> cloud.received().contains("S:1"))); // the renamed page's save
        app.control.StandInSession.roundTrip(); // its answer, and the pages read again with it, before the next tap
        LoginSteps.drainWorker();
        QuoteSteps.tapTab(main, "+"); // the trailing tab adds a page
        QuoteSteps.enter("Metals");
        assertEquals(Arrays.asList("Tech Giants", "Energy", "Top Movers", "Metals"), QuoteSteps.tabs(main));
        // a list named like the add dialog's title opens from its own tab
        QuoteSteps.tapTab(main, "+");
        QuoteSteps.enter("New Watchlist");
        QuoteSteps.openTab(main, "Metals");
        QuoteSteps.openTab(main, "New Watchlist");
        LoginSteps.toBackground();
        assertTrue(QuoteSteps.waitFor(() -> cloud.list("alice", "Metals") != null));
        assertEquals("1", cloud.list("alice", "Tech Giants").id);
        LoginSteps.toForeground(main);

        // a read-only list can't be renamed, but copied
        QuoteSteps.openTab(main, "Top Movers");
        QuoteSteps.menu(main, main.getString(R.string.COPY_PAGE));
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).contains("Top Movers (Copy)")));
        LoginSteps.toBackground();
        assertTrue(QuoteSteps.waitFor(() -> cloud.list("alice", "Top Movers (Copy)") != null));
        assertEquals(Arrays.asList("1002@SMART", "1004@SMART"), cloud.list("alice", "Top Movers (Copy)").rows);
        assertFalse(cloud.list("alice", "Top Movers (Copy)").readOnly);
    }

    /** At a first login the cloud answers only once the main screen shows its placeholder (a slow network). */
    @Test public void theUsersListsShowWhenTheCloudAnswersAfterTheMainScreen() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = placeholderUntilReleased(cloud);
        NavSteps.declineImport(main, true);
        assertTrue("" + QuoteSteps.tabs(main), QuoteSteps.waitFor(() -> QuoteSteps.tabs(main).equals(Arrays.asList("Tech", "Energy", "Top Movers"))));
        // the next pause keeps her lists in the cloud, and the placeholder out of it
        LoginSteps.toBackground();
        LoginSteps.drainWorker();
        app.control.StandInSession.roundTrip();
        assertEquals(Arrays.asList("Tech", "Energy", "Top Movers"), cloud.lists("alice").stream().map(w -> w.name).collect(java.util.stream.Collectors.toList()));
    }

    /** A page made while the placeholder shows is stored; the placeholder, untouched, is not. */
    @Test public void aPageMadeBesideThePlaceholderLeavesItOutOfTheCloud() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        cloud.hold();
        QuotesActivity main = LoginSteps.next(LoginSteps.logIn("alice", "alice123"), QuotesActivity.class);
        QuoteSteps.tapTab(main, "+");
        QuoteSteps.enter("Scratch");
        LoginSteps.toBackground();
        cloud.release();
        assertTrue(cloud.received().toString(), QuoteSteps.waitFor(() -> cloud.list("alice", "Scratch") != null));
        LoginSteps.drainWorker();
        StandInSession.roundTrip();
        assertNull(cloud.received().toString(), cloud.list("alice", "Watchlist 1"));
    }

    /** A new user (no cloud lists) adds ALPHA from its details to her first page; the next login shows it there. */
    @Test public void aContractAddedToTheFirstPageFromItsDetailsStaysAtTheNextLogin() {
        server.login().addUser("selma", "selma123", false);
        NavSteps.blank = LoginSteps.logIn("selma", "selma123");
        QuotesActivity main = LoginSteps.next(NavSteps.blank, QuotesActivity.class);
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Home");
        BaseActivity<?> home = (BaseActivity<?>) NavSteps.opened(main);
        QueryContractActivity search = SearchSteps.searchFrom(home);
        Activity details = ContractDetailsJobTest.openAlpha(search);
        details.findViewById(R.id.extra_watchlist).performClick();
        LoginSteps.idle();
        QuoteSteps.chooseItem("Watchlist 1");
        SearchSteps.waitForText(details, android.R.id.content, "ALPHA added to Watchlist 1");
        details.finish();
        LoginSteps.back(details, home); // the search closed when the details opened
        NavSteps.openDrawer(home);
        NavSteps.select(home, home.getString(R.string.NAV_LOGOUT));
        assertTrue(QuoteSteps.waitFor(() -> server.sessions().isEmpty()));
        LoginActivity login = LoginSteps.waitForActivity(home, LoginActivity.class);
        LoginSteps.submit(login, "selma", "selma123");
        QuotesActivity again = LoginSteps.next(LoginSteps.waitForActivity(login, NavMenuBlankActivity.class), QuotesActivity.class);
        assertTrue(QuoteSteps.tabs(again) + " " + QuoteSteps.rows(again), QuoteSteps.waitFor(() -> QuoteSteps.row(again, "ALPHA") != null));
    }

    /** A new page is changed twice while the cloud holds its answers: the cloud holds it once, with both rows. */
    @Test public void aPageChangedWhileItsSaveIsUnansweredStandsInTheCloudOnce() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        cloud.hold();
        QuoteSteps.tapTab(main, "+");
        QuoteSteps.enter("Ledger");
        QuoteSteps.addInstrument(main, "GAM", "GAMMA");
        LoginSteps.toBackground(); // its save is sent, unanswered
        LoginSteps.toForeground(main);
        QuoteSteps.addInstrument(main, "DEL", "DELTA");
        LoginSteps.toBackground();
        cloud.release();
        assertTrue(cloud.received().toString(), QuoteSteps.waitFor(() -> cloud.lists("alice").stream()
                .anyMatch(w -> "Ledger".equals(w.name) && w.rows.equals(Arrays.asList("1003@SMART", "1004@SMART")))));
        LoginSteps.drainWorker();
        StandInSession.roundTrip();
        assertEquals(cloud.received().toString(), 1, cloud.lists("alice").stream().filter(w -> "Ledger".equals(w.name)).count());
    }

    /** A new page renamed while its save is unanswered stands in the cloud once, under its new name with its row. */
    @Test public void aPageRenamedWhileItsSaveIsUnansweredStandsInTheCloudOnce() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        cloud.hold();
        QuoteSteps.tapTab(main, "+");
        QuoteSteps.enter("Cedar");
        LoginSteps.toBackground(); // its save is sent, unanswered
        LoginSteps.toForeground(main);
        QuoteSteps.addInstrument(main, "GAM", "GAMMA");
        QuoteSteps.menu(main, main.getString(R.string.RENAME_WATCHLIST));
        QuoteSteps.enter("Spruce");
        LoginSteps.toBackground();
        cloud.release();
        assertTrue(cloud.received().toString(), QuoteSteps.waitFor(() -> cloud.lists("alice").stream()
                .anyMatch(w -> "Spruce".equals(w.name) && w.rows.equals(Arrays.asList("1003@SMART")))));
        LoginSteps.drainWorker();
        StandInSession.roundTrip();
        assertEquals(cloud.received().toString(), Arrays.asList("Tech", "Energy", "Top Movers", "Spruce"),
                cloud.lists("alice").stream().map(w -> w.name).collect(java.util.stream.Collectors.toList()));
    }

    /** alice's first page, filled from ALPHA's details and then changed again while her lists are held, is shown beside them and stands in her cloud once. */
    @Test public void aFirstPageFilledWhileTheListsAreHeldIsShownAndSavedOnce() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        cloud.hold();
        NavSteps.blank = LoginSteps.logIn("alice", "alice123");
        QuotesActivity main = LoginSteps.next(NavSteps.blank, QuotesActivity.class);
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Home");
        BaseActivity<?> home = (BaseActivity<?>) NavSteps.opened(main);
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.searchFrom(home));
        details.findViewById(R.id.extra_watchlist).performClick();
        LoginSteps.idle();
        QuoteSteps.chooseItem("Watchlist 1");
        SearchSteps.waitForText(details, android.R.id.content, "ALPHA added to Watchlist 1");
        details.finish();
        LoginSteps.back(details, home);
        NavSteps.openDrawer(home);
        NavSteps.select(home, "Watchlists");
        QuotesActivity again = (QuotesActivity) NavSteps.opened(home);
        QuoteSteps.addInstrument(again, "DEL", "DELTA");
        LoginSteps.toBackground(); // stored, its first save still unanswered
        cloud.release();
        assertTrue(cloud.received().toString(), QuoteSteps.waitFor(() -> cloud.lists("alice").stream()
                .anyMatch(w -> "Watchlist 1".equals(w.name) && w.rows.equals(Arrays.asList("1001@SMART", "1004@SMART")))));
        LoginSteps.drainWorker();
        StandInSession.roundTrip();
        LoginSteps.toForeground(again);
        NavSteps.declineImport(again, true);
        assertTrue("" + QuoteSteps.tabs(again), QuoteSteps.waitFor(() -> QuoteSteps.tabs(again).equals(Arrays.asList("Tech", "Energy", "Top Movers", "Watchlist 1"))));
        assertEquals(cloud.received().toString(), 1, cloud.lists("alice").stream().filter(w -> "Watchlist 1".equals(w.name)).count());
    }

    /** The cloud's answer is in when the server ends the session, and is handled after it. */
    @Test public void anAnswerHandledAfterTheServersLogoutShowsNothing() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = placeholderUntilReleased(cloud);
        // the answer is stored (the worker thread) and the server's logout read (the network thread) before the screen runs
        assertTrue(awaitUnlooped(() -> !UserPersistentStorage.instance().getPages().isEmpty()));
        CountDownLatch stored = new CountDownLatch(1);
        WorkerThread.getInstance().post(stored::countDown);
        assertTrue(stored.await(30, TimeUnit.SECONDS));
        server.pushLogout(null);
        assertTrue(awaitUnlooped(() -> AccountInfo.getCurrentUser() == null));
        LoginSteps.waitForActivity(main, LoginActivity.class);
        assertEquals(Arrays.asList("Watchlist 1"), QuoteSteps.tabs(main));
    }

    /** alice's first login with the cloud held: the main screen shows the placeholder; then the cloud answers. */
    private QuotesActivity placeholderUntilReleased(WatchlistHandler cloud) throws java.io.IOException {
        cloud.hold();
        QuotesActivity main = LoginSteps.next(LoginSteps.logIn("alice", "alice123"), QuotesActivity.class);
        assertEquals(Arrays.asList("Watchlist 1"), QuoteSteps.tabs(main));
        cloud.release();
        return main;
    }

    /** Waits up to 30 s for the condition, leaving what the app posted to the main looper unrun. */
    private static boolean awaitUnlooped(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** A row taken out of Energy at the server shows while Tech holds a row added since the last pause. */
    @Test public void anAnswerShowsOnAnUnchangedPageBesideAnotherPagesChange() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        QuoteSteps.addInstrument(main, "GAM", "GAMMA"); // GAMMA added to Tech, stored at the next pause
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.row(main, "GAMMA") != null));
        cloud.list("alice", "Energy").rows.add("1002@SMART");
        QuoteSteps.openTab(main, "Energy");
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "BETA", "49.98"));
        cloud.list("alice", "Energy").rows.remove("1003@SMART");
        long asked = cloud.received().stream().filter("G:2"::equals).count();
        QuoteSteps.openTab(main, "Tech");
        QuoteSteps.openTab(main, "Energy");
        assertTrue(cloud.received().toString(), QuoteSteps.waitFor(() -> cloud.received().stream().filter("G:2"::equals).count() > asked));
        StandInSession.roundTrip(); // its answer is in
        LoginSteps.drainWorker();
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitFor(() -> QuoteSteps.row(main, "GAMMA") == null && QuoteSteps.row(main, "BETA") != null));
        LoginSteps.toBackground();
        assertTrue(QuoteSteps.waitFor(() -> cloud.list("alice", "Tech").rows.contains("1003@SMART")));
        assertEquals(Arrays.asList("2001@IDEALPRO", "1002@SMART"), cloud.list("alice", "Energy").rows);
    }

    /** A row added since the last pause is stored when the server ends the session; the next login shows it and sends it to the cloud. */
    @Test public void aChangeBeforeTheServersLogoutIsStored() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = NavSteps.mainScreen();
        QuoteSteps.openTab(main, "Energy");
        QuoteSteps.addInstrument(main, "DEL", "DELTA"); // stored at the next pause
        assertTrue(QuoteSteps.waitFor(() -> QuoteSteps.row(main, "DELTA") != null));
        server.pushLogout(null);
        LoginActivity login = LoginSteps.waitForActivity(main, LoginActivity.class);
        cloud.hold(); // the next login shows her pages as the device stored them
        LoginSteps.submit(login, "alice", "alice123");
        QuotesActivity again = LoginSteps.next(LoginSteps.waitForActivity(login, NavMenuBlankActivity.class), QuotesActivity.class);
        assertTrue("" + QuoteSteps.rows(again), QuoteSteps.waitFor(() -> QuoteSteps.row(again, "DELTA") != null));
        assertEquals("Energy", again.getCurrentAdapter().getPage().getName());
        cloud.release(); // the cloud's Energy is still the one the change was made on: the change reaches it
        assertTrue(cloud.received().toString(), QuoteSteps.waitFor(() -> cloud.list("alice", "Energy").rows.contains("1004@SMART")));
        StandInSession.roundTrip();
        LoginSteps.drainWorker();
        assertTrue("" + QuoteSteps.rows(again), QuoteSteps.waitFor(() -> QuoteSteps.row(again, "DELTA") != null));
    }

    @Test public void aRowAddedAtTheServerShowsWhenItsPageOpens() throws Exception {
        WatchlistHandler cloud = WatchlistHandler.of(server);
        QuotesActivity main = NavSteps.mainScreen();
        assertTrue(QuoteSteps.waitForCell(main, "ALPHA", "99.95"));
        cloud.list("alice", "Energy").rows.add("1002@SMART");
        QuoteSteps.openTab(main, "Energy");
        assertTrue(cloud.received().toString(), QuoteSteps.waitFor(() -> cloud.received().contains("G:2")));
        assertTrue("" + QuoteSteps.rows(main), QuoteSteps.waitForCell(main, "BETA", "49.98"));

        // leaving the screen releases the list; after the next login, its first page comes from the cloud too
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Portfolio");
        BaseActivity<?> portfolio = (BaseActivity<?>) NavSteps.opened(main);
        assertTrue(cloud.received().toString(), QuoteSteps.waitFor(() -> cloud.received().contains("X:2")));
        NavSteps.openDrawer(portfolio);
        NavSteps.select(portfolio, portfolio.getString(R.string.NAV_LOGOUT));
        assertTrue(QuoteSteps.waitFor(() -> server.sessions().isEmpty()));
        cloud.list("alice", "Energy").rows.add("1004@SMART");
        LoginActivity login = LoginSteps.waitForActivity(portfolio, LoginActivity.class);
        LoginSteps.submit(login, "alice", "alice123");
        QuotesActivity again = LoginSteps.next(LoginSteps.waitForActivity(login, NavMenuBlankActivity.class), QuotesActivity.class);
        assertTrue("" + QuoteSteps.rows(again), QuoteSteps.waitForCell(again, "DELTA", "9.98"));
    }
}
