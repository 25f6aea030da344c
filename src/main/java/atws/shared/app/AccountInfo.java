package atws.shared.app;

import android.os.Handler;
import android.os.Looper;

import utils.AppLog;

import app.control.Control;
import atws.app.AppInstance;
import atws.shared.persistent.PersistentSettings;

/**
 * The running app's platform: who started it, the main-thread handler, the current user, and the shutdown that
 * the crash handler and the exit paths call.
 */
public class AccountInfo {

    /** Who instantiated the platform: the app's own start, or a push service started without UI. */
    public enum Instantiator { TwsApp, IBPush }

    /** The kinds of account a user logs in with (the settings keep the current one's name). */
    public enum AccountType { REGULAR, PAPER, DEMO, UPGRADE }

    private static AccountInfo s_instance;
    private static volatile String s_currentUser;

    private final Instantiator m_startContext;
    private volatile boolean m_shutDown;

    private AccountInfo(Instantiator startContext) {
        m_startContext = startContext;
    }

    /** Creates the platform where the app installs its crash handler; it becomes the crash handler's callback. */
    public static synchronized AccountInfo create(Instantiator startContext) {
        s_instance = new AccountInfo(startContext);
        CrashHandler.setCallback(s_instance);
        return s_instance;
    }

    public static AccountInfo getInstance() {
        return s_instance;
    }

    public Instantiator getStartContext() {
        return m_startContext;
    }

    private static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }

    public static void post(Runnable runnable) {
        handler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    /** Runs at once when called on the main thread, else posts. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public static String getCurrentUser() {
        return s_currentUser;
    }

    public static void setCurrentUser(String user) {
        s_currentUser = user;
    }

    public static boolean isConnected() {
        Control control = Control.getInstance();
        return control != null && control.getConnection() != null && control.getConnection().isConnected();
    }

    public static boolean isIbKeyAuthRequired() {
        return PersistentSettings.instance != null && PersistentSettings.instance.isTwoFactorRequired();
    }

    /** The process was relaunched after a crash: the crash report is kept for the launcher's screen. */
    public static void onAppRestarted() {
        AppLog.log("AccountInfo.onAppRestarted()", true);
        if (s_instance != null) {
            s_instance.shutdown(false, false, false);
        }
    }

    /** Back on the launcher leaves the app: nothing of the session is kept. */
    public static void onLauncherBackPressed() {
        AppLog.log("AccountInfo.onLauncherBackPressed()", true);
        if (s_instance != null) {
            s_instance.shutdown(false, true, false);
        }
    }

    /**
     * Stops the session: ends the server connection on purpose (its close, reported later on the connection's own
     * thread, is then no lost connection for the login to handle), stops the worker thread, ends the platform (a
     * launcher started later in this process, as the crash's relaunch, initializes the app again) and, when asked,
     * ends the process. Threads that crash at once shut down one after the other.
     *
     * @param crashed the shutdown follows an uncaught exception
     * @param userExit the user left the app
     * @param killProcess end the process afterwards
     */
    public synchronized void shutdown(boolean crashed, boolean userExit, boolean killProcess) {
        AppLog.log("AccountInfo.shutdown(crashed=" + crashed + ", userExit=" + userExit + ", kill=" + killProcess + ")", true);
        m_shutDown = true;
        try {
            Control control = Control.getInstance();
            if (control != null && control.getConnection() != null) {
                control.disconnect("shutdown", true);
            }
        } catch (Throwable e) {
            AppLog.err("AccountInfo.shutdown: closing the connection failed", e);
        }
        s_currentUser = null;
        WorkerThread.shutdown();
        AppInstance.onShutdown();
        if (killProcess) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
