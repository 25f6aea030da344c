/*
 * Drives LauncherActivity through its crash report in a Robolectric sandbox, against a local log
 * upload stub whose URL is stored in the settings before each test. One path sets a startup error
 * and checks that the report can be copied, mailed and uploaded. Two other paths raise uncaught
 * exceptions through the app's JVM-wide default handler; the first relaunch intent it queues on
 * the application is then launched by hand. The last path makes init fail and stops the stub, so
 * the upload fails. The after-test step resets CrashHandler's static restartScheduled flag, so
 * each test may trigger one relaunch again.
 */
package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import atws.activity.image.StartupActivity;
import atws.activity.login.LoginActivity;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.app.CrashHandler;
import atws.shared.persistent.PersistentSettings;
import stubs.brokerage.BrokerageServer;
import stubs.upload.LogUploadServer;

/** The crash report that the launcher shows when the start failed. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportJobTest {

    /**
     * One stub per test instance; its received uploads are read back through uploads() to confirm
     * what the upload button sent.
     */
    private final LogUploadServer m_server = new LogUploadServer();

    /** The JVM-wide handler may be another sandbox's app (a test in another graphics mode); a process starts with none. */
    @BeforeClass
    public static void newProcess() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Before
    public void startUploadServer() throws Exception {
        // Started before the URL is read, so that url() returns the address this run's server
        // listens on.
        m_server.start(0);
        PersistentSettings.instance.setLogUploadUrl(m_server.url());
    }

    @After
    public void stopUploadServer() throws Exception {
        // Stopping an already stopped server is part of this path, because
        // failingStartAndFailedUpload stops it itself.
        m_server.stop();
        // a new process may relaunch once again
        Field restartScheduled = CrashHandler.class.getDeclaredField("restartScheduled");
        // The field is static, hence the null target in set; reflection is used because the test
        // has no other access to it.
        restartScheduled.setAccessible(true);
        restartScheduled.set(null, false);
    }

    @Test
    public void startupErrorIsShownCopiedMailedAndUploaded() throws Exception {
        // A startup error set before launch makes the launcher show the report instead of moving
        // on to the welcome screen.
        TwsApp.instance().setStartupError(new IllegalStateException("settings unreadable"));
        Activity a = launch(launcherIntent());
        assertTrue(text(a, R.id.logContentTextView).contains("IllegalStateException: settings unreadable"));

        a.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("settings unreadable"));

        a.findViewById(R.id.emailButton).performClick();
        // The email button starts an intent that carries the actual mail intent in EXTRA_INTENT,
        // as a chooser does, so the mail fields are read from that inner intent.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Error report"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("settings unreadable"));

        a.findViewById(R.id.uploadButton).performClick();
        // The upload runs on its own thread, so the main looper is idled until the launcher starts
        // its next screen, which is the welcome screen once the upload is done.
        Intent next = waitForStart(a);
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, m_server.uploads().size());
        assertTrue(m_server.uploads().get(0).contains("IllegalStateException: settings unreadable"));
    }

    @Test
    public void crashedLastRunOffersContinue() throws Exception {
        // A thread crashes before the launcher ran: the app's handler takes it without throwing itself.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("worker crashed"));
        // The first crash queues a relaunch on the application; this intent is kept and launched
        // later, as the system would do.
        Intent relaunch = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // a second crash in the same run: reported as well, the handler itself throws nothing, one relaunch only
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("loader"), new IllegalStateException("loader crashed"));
        // No second relaunch is queued, because the restartScheduled flag is already set by the
        // first crash.
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String log = ShadowLog.getLogsForTag("aTws").stream().map(l -> l.msg).collect(java.util.stream.Collectors.joining("\n"));
        assertTrue(log.contains("worker crashed") && log.contains("loader crashed"));
        Activity a = launch(relaunch);
        // A relaunch after a crash is not a startup error, so the launcher offers Continue rather
        // than the failed-start path.
        assertNull(TwsApp.instance().getStartupError());
        View resume = a.findViewById(R.id.continueButton);
        assertEquals(View.VISIBLE, resume.getVisibility());
        // The launcher waits for the user; only the click on Continue starts the welcome screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        resume.performClick();
        assertEquals(StartupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Two threads of the main screen crash at once; one report, one relaunch, no other thread throws. */
    @Test
    public void twoCrashesOnTheMainScreen() throws Exception {
        BrokerageServer brokerage = LoginSteps.startServer();
        try {
            NavSteps.mainScreen();
            Application app = RuntimeEnvironment.getApplication();
            // Pops every intent that the login queued, so that the later getNextStartedActivity
            // sees only what the crashes queued.
            while (shadowOf(app).getNextStartedActivity() != null) {
                // screens the login started
            }
            // The connection threads are waited on as well, since the crash is expected to close
            // the connection and end them.
            List<Thread> threads = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().startsWith("Connection-")).collect(Collectors.toList());
            List<Throwable> handlerThrew = new CopyOnWriteArrayList<>();
            // A thread in this group with no handler of its own hands its exception to the group;
            // super passes it on to the parent group and then to the JVM default handler. Whatever
            // that handler throws is caught and recorded here instead of leaving the thread.
            ThreadGroup mainScreen = new ThreadGroup("main screen") {
                @Override public void uncaughtException(Thread t, Throwable e) {
                    try {
                        super.uncaughtException(t, e); // the app's handler, as for any thread
                    } catch (Throwable thrown) {
                        handlerThrew.add(thrown);
                    }
                }
            };
            // Both threads block on this latch, so releasing it once makes their crashes overlap.
            CountDownLatch atOnce = new CountDownLatch(1);
            for (String name : new String[] {"ticker-7", "book-3"}) {
                Thread t = new Thread(mainScreen, () -> {
                    try {
                        atOnce.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    throw new IllegalStateException(name + " crashed");
                }, name);
                // Added to the waited-on list, so the check below also waits until both crashing
                // threads have ended.
                threads.add(t);
                t.start();
            }
            atOnce.countDown();
            // the crashed threads and the closed connection's thread have ended
            assertTrue(LoginSteps.waitFor(() -> threads.stream().noneMatch(Thread::isAlive)));
            Intent relaunch = shadowOf(app).getNextStartedActivity();
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(handlerThrew.isEmpty());
            List<String> logs = ShadowLog.getLogsForTag("aTws").stream().map(l -> l.msg).collect(Collectors.toList());
            // Two crashes produce a single report update, which shows that the concurrent reports
            // were merged.
            assertEquals(1, logs.stream().filter(m -> m.startsWith("Crash report updated")).count());
            // Takes the thread name from the first line of each uncaught-exception log; for
            // example, "Uncaught exception in thread ticker-7" followed by a stack trace yields
            // "ticker-7", and both names must appear.
            assertEquals(new HashSet<>(Arrays.asList("ticker-7", "book-3")), logs.stream().filter(m -> m.startsWith("Uncaught exception in thread "))
                    .map(m -> m.split("\n")[0].substring("Uncaught exception in thread ".length())).collect(Collectors.toSet()));

            // the relaunched launcher, in the same process, shows the report; Continue starts the app again and the user logs in
            Activity launcher = launch(relaunch);
            View resume = launcher.findViewById(R.id.continueButton);
            assertEquals(View.VISIBLE, resume.getVisibility());
            resume.performClick();
            // Continue leads to the welcome screen, then Trade leads to the login form, and a
            // normal login must still reach the main screen in the same process.
            StartupActivity startup = LoginSteps.next(launcher, StartupActivity.class);
            startup.findViewById(R.id.tradeButton).performClick();
            LoginSteps.idle();
            LoginActivity form = LoginSteps.next(startup, LoginActivity.class);
            LoginSteps.submit(form, "alice", "alice123");
            LoginSteps.waitForActivity(form, NavMenuBlankActivity.class);
        } finally {
            // Runs even when an assertion fails, so the brokerage stub never outlives this test.
            LoginSteps.end(brokerage);
        }
    }

    @Test
    public void failingStartAndFailedUpload() throws Exception {
        // Makes the app's init throw "Simulated crash on init", which the launcher then reports as
        // a startup error.
        PersistentSettings.instance.setCrashOnInit(true);
        // With the upload stub down, pressing upload must fail and show the failure dialog.
        m_server.stop();
        Activity a = launch(launcherIntent());
        assertNotNull(TwsApp.instance().getStartupError());
        assertTrue(text(a, R.id.logContentTextView).contains("Simulated crash on init"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.simulateCrashOnInit).getVisibility());

        a.findViewById(R.id.uploadButton).performClick();
        Dialog failed = waitFor(() -> ShadowDialog.getLatestDialog() != null) ? ShadowDialog.getLatestDialog() : null;
        assertTrue(failed.isShowing());
        assertEquals(a.getString(R.string.LOG_UPLOAD_FAILED_MESSAGE),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        failed.dismiss();
        // Runs whatever the dismissal posted, so the checks below see its effect: nothing started
        // and the launcher still open.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(!a.isFinishing());
    }

    /**
     * The launch intent comes from the manifest's launcher entry, so the tests start the app the
     * way the home screen does.
     */
    private static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static Activity launch(Intent intent) {
        // Fails early if the manifest or a relaunch points at any activity other than
        // LauncherActivity.
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private static Intent waitForStart(Activity a) throws InterruptedException {
        // A one-element array holds the intent because the lambda cannot assign a local variable;
        // the result is null if nothing starts within the wait.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Idles the main looper until the condition holds, for up to 10 s (the upload runs on its own thread). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; the looper is idled before each check, so work
        // that the upload thread posts to the main thread runs before the check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
