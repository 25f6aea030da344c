package atws.app;

import utils.AppLog;

import atws.shared.app.AccountInfo;
import atws.shared.app.AutoLogout;
import atws.shared.app.DeviceInfo;

/**
 * The app's running service: made once by AppInstance.initialize(), it knows who started the platform, holds the
 * auto-logout logic that follows the app into and out of the background, and quits the app.
 */
public class UiThread {

    private static UiThread s_instance;

    private final AccountInfo.Instantiator m_instantiator;
    private final AutoLogout m_autoLogout = new AutoLogout();
    private volatile boolean m_restartRequired;

    private UiThread(AccountInfo.Instantiator instantiator) {
        m_instantiator = instantiator;
    }

    /** Made by each app initialization (once per process on a device; once per application object in tests). */
    static synchronized UiThread create(AccountInfo.Instantiator instantiator) {
        s_instance = new UiThread(instantiator);
        return s_instance;
    }

    /** A new application object starts a new process: the platform of an earlier one is not kept. */
    static synchronized void clear() {
        s_instance = null;
    }

    /** Null until the app was initialized in this process. */
    public static UiThread instance() {
        return s_instance;
    }

    public AccountInfo.Instantiator getInstantiator() {
        return m_instantiator;
    }

    /** The auto-logout logic, told of each login. */
    public AutoLogout loginHandler() {
        return m_autoLogout;
    }

    public void setRestartRequired(boolean restartRequired) {
        m_restartRequired = restartRequired;
    }

    /** The login options screen stopped: the build overrides set there (dev build) take effect. */
    public static void onLoginOptionsStopped() {
        DeviceInfo.refreshVersion();
    }

    /** Ends the session; with kill, the process too. */
    public void quit(boolean kill) {
        AppLog.log("UiThread.quit(kill=" + kill + ")", true);
        AppInstance.instance().setExiting(true);
        AccountInfo info = AccountInfo.getInstance();
        if (info != null) {
            info.shutdown(false, true, kill);
        }
    }
}
