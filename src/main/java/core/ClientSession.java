package core;

import java.util.Locale;

import account.AccountManager;
import app.control.Control;
import atws.shared.app.AppHolder;
import common.FeatureSetting;

/**
 * This device and app install as the session sees it (ids, versions, network), with the state of the
 * current session. The app's implementation (DeviceInfo) is installed once with setInstance().
 */
public abstract class ClientSession {
    private static volatile ClientSession s_instance;
    private volatile long m_lastHeartbeat;

    public static void setInstance(ClientSession session) {
        s_instance = session;
    }

    public static ClientSession getInstance() {
        return s_instance;
    }

    public static ClientSession instance() {
        return s_instance;
    }

    public static ClientSession current() {
        return s_instance;
    }

    public static ClientSession getCurrent() {
        return s_instance;
    }

    /** An id as 16 hex digits. */
    protected static String toIdString(long id) {
        return String.format(Locale.US, "%016X", id);
    }

    /** A uid long enough to be unique: what was kept, followed by the id. */
    protected static String buildUid(String uid, long id) {
        return (uid == null ? "" : uid) + toIdString(id);
    }

    public abstract String getDeviceName();
    public abstract String getBaseVersion();
    public abstract String getBuildVersion();
    public abstract boolean isSimulatorBuild();
    public abstract String getModel();
    public abstract String getManufacturer();
    public abstract String getVersionSuffix();
    public abstract String getDeviceId();
    public abstract boolean isConnected();
    public abstract boolean isSimulator();
    public abstract void logRadioInfo();
    public abstract String getOsVersion();
    public abstract String getWifiMac();
    public abstract String getUid();
    public abstract String getAndroidId();
    public abstract String getPushType();
    public abstract String getNetworkType();

    /** Who sends a web app's requests: this app on its platform, with its version. */
    public String originator() {
        return "android-" + getBaseVersion();
    }

    public String getDeviceModel() {
        return getModel();
    }

    public boolean isOnline() {
        return isConnected();
    }

    public boolean isOffline() {
        return !isOnline();
    }

    /** The network is reachable. */
    public boolean hasCoverage() {
        return isConnected();
    }

    /** The session is logged in and its data has loaded. */
    public boolean isSessionReady() {
        AppHolder holder = AppHolder.instance();
        return holder != null && holder.getSession().getStatus().isLoaded();
    }

    /** The server's account list has arrived. */
    public boolean isAccountsLoaded() {
        return AccountManager.instance().isLoaded();
    }

    /** The id of the account the session works on, null before one is selected. */
    public String getAccountId() {
        return Control.getInstance().getAccountId();
    }

    public boolean isDebug() {
        return FeatureSetting.isDebug();
    }

    public boolean isDebugMode() {
        return isDebug();
    }

    public boolean allowsCustomUrls() {
        return isDebug();
    }

    public boolean isDevBuild() {
        return isSimulatorBuild();
    }

    /** Web apps may be pointed at the base URL of the settings. */
    public boolean isRestWebAppEnabled() {
        return true;
    }

    /** The network kind, as getNetworkType() names it. */
    public String getSignal() {
        return getNetworkType();
    }

    /** 4 with a network, 0 without. */
    public int getSignalStrength() {
        return isConnected() ? 4 : 0;
    }

    public void recordHeartbeat() {
        m_lastHeartbeat = System.currentTimeMillis();
    }

}
