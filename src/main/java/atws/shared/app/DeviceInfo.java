/*
 * Supplies device and environment facts to the client session: init builds the single instance
 * from the ANDROID_ID and the connectivity service and registers it with ClientSession, after
 * which the static helpers reach it through getInstance. Country and SIM fields are static and are
 * filled by the constructor. Name, UID and Wi-Fi MAC values are derived on first use and then kept
 * in PersistentSettings, which also holds overrides for version, model, manufacturer and OS. A
 * simulator flag swaps the reported versions for a fixed simulator string. Startup logging gathers
 * environment, signature, fingerprint and memory details, and each memory snapshot reports its
 * change since the previous one.
 */
package atws.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import utils.AppLog;
import core.ClientSession;

import app.chart.DateFormats;
import app.control.Control;

import atws.shared.auth.token.TokenAuth;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.TimeUtils;
import atws.shared.util.ViewUtils;

import com.connection.util.HexParser;
import com.connection.util.HexUtils;
import com.ib.fingerprint.FingerprintHelper;
import com.ib.ibkey.model.IbKeyInfo;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Contains information about the current device.
 */
public class DeviceInfo extends ClientSession {

    /**
     * Connectivity service captured by init; isConnected and logRadioInfo read the active network
     * through it.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Raw ANDROID_ID read at init; it may be null or empty, in which case getDeviceId reports a
     * placeholder.
     */
    private String deviceId;

    public static boolean debugMode = false;
    /**
     * Static country fields, written by the constructor and read by collectEnvironmentInfo through
     * the getters; they stay null until init has run.
     */
    private static String countryCode;
    private static String simCountryCode;
    private static String simOperatorName;

    /**
     * Recomputed by checkSimulatorVersion; it decides the versions reported by getBaseVersion and
     * getBuildVersion.
     */
    private boolean simulator;

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getSimCountryCode() {
        return simCountryCode;
    }

    public static String getSimOperatorName() {
        return simOperatorName;
    }

    private static Application getApplication() {
        return AppHolder.instance().getApplication();
    }

    @Override
    public String getDeviceName() {
        // The name is built once and stored under DEVICE_NAME; an empty stored value counts as
        // missing. Later calls return the stored value even if the device model changes.
        String name = PersistentSettings.instance.getString("DEVICE_NAME", "");
        if ("".equals(name)) {
            name = buildDeviceName();
            PersistentSettings.instance.putString("DEVICE_NAME", name);
        }
        return name;
    }

    private static String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it: manufacturer "Foo"
        // with model "Foo X1" gives the capitalized model alone, while model "X1" gives "Foo X1"
        // after the maker is capitalized. The prefix test is case-sensitive, so "foo" with "Foo
        // X1" does not match and the maker is prepended.
        if (model.startsWith(manufacturer)) {
            return AppLog.capitalize(model);
        }
        return AppLog.capitalize(manufacturer) + " " + model;
    }

    private DeviceInfo(String deviceId, ConnectivityManager co_manager) {
        // Uses the fixed default version here, so a version override stored in PersistentSettings
        // only affects the simulator flag once refreshVersion runs.
        checkSimulatorVersion("840.a-251");
        this.deviceId = deviceId;

        this.connectivityManager = co_manager;

        try {
            // A missing telephony service, or any exception from it, is caught below; the SIM
            // country falls back to the default locale's country when it is empty here or null
            // after a failure.
            TelephonyManager tel_mgr = (TelephonyManager) AppHolder.instance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            DeviceInfo.simCountryCode = tel_mgr.getSimCountryIso();
            if (AppLog.isEmpty(DeviceInfo.simCountryCode)) {
                DeviceInfo.simCountryCode = Locale.getDefault().getCountry();
            }
            DeviceInfo.countryCode = tel_mgr.getNetworkCountryIso();
            DeviceInfo.simOperatorName = tel_mgr.getSimOperatorName();
        } catch (Exception e) {
            AppLog.err("can not get TELEPHONY_SERVICE params: " + e, e);
            // These fields are static, so a value left by an earlier instance survives a failure
            // here; only null values are replaced.
            if (DeviceInfo.simCountryCode == null) {
                DeviceInfo.simCountryCode = Locale.getDefault().getCountry();
            }
            if (DeviceInfo.simOperatorName == null) {
                DeviceInfo.simOperatorName = "";
            }
        }
        // The network country falls back to the SIM country, so a device with no network country
        // reports the SIM or locale country instead.
        if (AppLog.isEmpty(DeviceInfo.countryCode)) {
            DeviceInfo.countryCode = DeviceInfo.simCountryCode;
        }
    }

    /**
     * Re-evaluates the simulator flag against the current, override-aware version; it requires
     * init to have registered a DeviceInfo as the session instance.
     */
    public static void refreshVersion() {
        ((DeviceInfo) ClientSession.getInstance()).checkSimulatorVersion(getVersion());
    }

    private void checkSimulatorVersion(final String version) {
        // Two fixed version strings and the forced-simulator setting each turn simulator mode on;
        // the null check lets the constructor run before persistent settings exist.
        simulator = AppLog.isEqual(version, "100.b-9999") || AppLog.isEqual(version, "99999.a-99999") ||
                (PersistentSettings.instance != null && PersistentSettings.instance.isSimulatorForced());
    }

    @Override
    public String getBaseVersion() {
        // While simulator mode is on, the base and build versions both report the same simulator
        // string instead of the real version.
        return this.simulator ? "99999.a-99999" : "840.a-251";
    }

    @Override
    public String getBuildVersion() {
        return this.simulator ? "99999.a-99999" : getVersion();
    }

    @Override
    public boolean isSimulatorBuild() {
        return this.simulator;
    }

    public static boolean isSimulatorActive() {
        // Returns false rather than failing when init has not yet registered an instance.
        return getInstance() != null && getInstance().isSimulatorBuild();
    }

    private static String getVersion() {
        // An empty override falls back to the default version; on an ax build every "a-" is
        // rewritten, so "840.a-251" becomes "840.ax-251".
        String appVersion = PersistentSettings.instance.getAppVersionOverride();
        if (!AppLog.isNotEmpty(appVersion)) {
            appVersion = "840.a-251";
        }
        
        return ViewUtils.isAxBuild() ? appVersion.replace("a-", "ax-") : appVersion;
    }

    @Override
    public String getModel() {
        // Same override pattern as getManufacturer and getOsVersion: a non-empty persisted
        // override wins, otherwise the Build value is used.
        String _model = PersistentSettings.instance.getModelOverride();
        if (!AppLog.isNotEmpty(_model)) {
            _model = Build.MODEL;
        }
        return _model;
    }

    @Override
    public String getManufacturer() {
        String _manu = PersistentSettings.instance.getManufacturerOverride();
        if (!AppLog.isNotEmpty(_manu)) {
            _manu = Build.MANUFACTURER;
        }
        return _manu;
    }

    public static boolean useLegacySuffix;

    @Override
    public String getVersionSuffix() {
        return (useLegacySuffix || ViewUtils.isAxBuild() ? "ax-" : "a-");
    }

    @Override
    public String getDeviceId() {
        return AppLog.isNotEmpty(deviceId) ? deviceId : "IMEI_UNKNOWN";
    }

    @Override
    public boolean isConnected() {
        // Reports false when no network is active or when the active one is not yet connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public boolean isSimulator() {
        return simulator;
    }

    @Override
    public void logRadioInfo() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            // Logs the absence and returns early, since every field below comes from the active
            // network.
            AppLog.log("RadioInfo: no active network", true);
            return;
        }
        AppLog.log("RadioInfo:" +
                "subtype:" + networkInfo.getSubtypeName() + ";" +
                "state:" + networkInfo.getState() + ";" +
                "extra:" + networkInfo.getExtraInfo() + ";" +
                "failure reason:" + networkInfo.getReason() + ";" +
                "roaming:" + networkInfo.isRoaming() + ";", true);
    }

    @Override
    public String getOsVersion() {
        String os = PersistentSettings.instance.getOsVersionOverride();
        if (!AppLog.isNotEmpty(os)) {
            os = Build.VERSION.RELEASE;
        }
        return os;
    }
    
    public static void init(Application p_application) {
        // ANDROID_ID is read once here and kept for getDeviceId, whereas getAndroidId and
        // getFallbackUid read it again on each call.
        String deviceId = Settings.Secure.getString(p_application.getContentResolver(), Settings.Secure.ANDROID_ID);
        ConnectivityManager co_manager = (ConnectivityManager) p_application.getSystemService(Context.CONNECTIVITY_SERVICE);

        ClientSession.setInstance(new DeviceInfo(deviceId, co_manager));
    }

    public static void logStartupInfo() {
        Date d = new Date();
        // Order of the startup log: time, key status, environment lines, web view, release flag,
        // fingerprint state and signatures, then a memory snapshot that also becomes the baseline
        // for later snapshot deltas.
        AppLog.log("Started on " + DateFormats.DATE.format(d) + " " + DateFormats.TIME.format(d), true);
        AppLog.log("IBKey UID " + IbKeyInfo.getUserId() + "; IbKeyActivated=" + IbKeyInfo.isIbKeyActivated(), true);
        for (String str : collectEnvironmentInfo()) {
            AppLog.log(str, true);
        }
        AppLog.log("Web view version=" + PersistentSettings.instance.getWebViewVersion(), true);
        AppLog.log("White-labeled TWS = " + Control.isReleaseBuild(), true);
        AppLog.log(getFingerprintInfo(), true);
        logSignatures();

        snapshotMemory("env");

        AccountInfo acc_info = AccountInfo.getInstance();
        // The start context is logged only when an AccountInfo already exists.
        if (acc_info != null) {
            AppLog.log("App starting context=" + acc_info.getStartContext().name(), true);
        }
    }

    public static void logEnvironment() {
        // Same lines as at startup, sent to the platform debug log rather than the app log.
        for (String str : collectEnvironmentInfo()) {
            Log.d("aTws", str);
        }
    }

    private static List<String> collectEnvironmentInfo() {
        List<String> result = new ArrayList();
        TimeZone timeZone = TimeZone.getDefault();
        int tz_offset = TimeUtils.getTimeZoneOffsetHours();        
        result.add("Default timezone: " + timeZone.getID() + ", daylight=" + timeZone.useDaylightTime() + ", Offset=" + tz_offset);
        // These lines read the registered instance through getInstance, so this needs init to have
        // run first.
        result.add("Build version " + getInstance().getBuildVersion() + ";  Version 8.4.251");
        result.add("Platform = " + AppLog.safe(System.getProperty("os.name")) + " " + AppLog.safe(System.getProperty("os.arch")));
        result.add("Device = " + getInstance().getModel() + ", isSimulator=" + getInstance().isSimulator() + ", IMEI=" + AppLog.safe(getInstance().getDeviceId()) + ", UID=" + AppLog.safe(getInstance().getUid()) + ", " + "Manufacturer=" + Build.MANUFACTURER + ", Brand=" + Build.BRAND + ", Model=" + Build
                .MODEL);
        result.add("countryCode = " + getCountryCode() + "; simCountryCode=" + getSimCountryCode() + "; simOperatorName=" + getSimOperatorName());
        result.add("OS = " + getInstance().getOsVersion());
        return result;
    }

    private static void logSignatures() {
        try {
            Application app = AppHolder.instance().getApplication();
            // signature
            String packageName = app.getPackageName();
            PackageManager pm = app.getPackageManager();
            String installerPackageName = pm.getInstallerPackageName(packageName);
            AppLog.log("installerPackageName: " + installerPackageName, true);
            // Each signing certificate is hashed with SHA-256 and logged as hex; any failure, such
            // as a missing package entry, is logged and the remaining steps are skipped.
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature s : pi.signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
                AppLog.log("signature: " + HexUtils.toHex(digest), true);
            }
        } catch (Exception e) {
            AppLog.err("logSignatureInfo error: " + e, e);
        }
    }

    private static String getFingerprintInfo() {
        StringBuilder result = new StringBuilder();
        try {
            Application app = AppHolder.instance().getApplication();
            FingerprintHelper fingerprintHelper = FingerprintHelper.create(app);

            // All queries run before anything is appended, so if one throws, the result holds only
            // "; error: " and the exception, with no partial fields.
            boolean permissionGranted = TokenAuth.isPermissionGranted(app);
            boolean lockOrFingerprintAvailable = TokenAuth.isLockOrFingerprintAvailable();
            boolean hardwareDetectedNative = TokenAuth.isHardwareDetectedNative(app, fingerprintHelper);
            boolean hardwareDetectedSamsung = TokenAuth.isHardwareDetectedSamsung();
            boolean hardwareDetected = TokenAuth.isHardwareDetected(app, fingerprintHelper);
            boolean enrolledFingerprintNative = TokenAuth.hasEnrolledFingerprintNative(app, fingerprintHelper);
            boolean enrolledFingerprintSamsung = TokenAuth.hasEnrolledFingerprintSamsung();
            boolean enrolledFingerprint = TokenAuth.hasEnrolledFingerprint(app, fingerprintHelper);

            result.append("fingerprint: permissionGranted: ").append(permissionGranted);
            result.append(", lockOrFingerprintAvailable: ").append(lockOrFingerprintAvailable);
            result.append(", hardwareDetected: ").append(hardwareDetected)
                    .append("(native=").append(hardwareDetectedNative).append(",samsung=").append(hardwareDetectedSamsung).append(")");
            result.append(", enrolledFingerprint: ").append(enrolledFingerprint)
                    .append("(native=").append(enrolledFingerprintNative).append(",samsung=").append(enrolledFingerprintSamsung).append(")");
        } catch (Exception e) {
            result.append("; error: ").append(e);
        }
        return result.toString();
    }

    /**
     * Baseline for the deltas in formatMemory and logMemory; the first one is taken when the class
     * loads, so the first snapshot reports change since then.
     */
    private static MemorySnapshot s_lastMemorySnapshot = new MemorySnapshot();

    private static class MemorySnapshot {

        /**
         * Java heap figures come from Runtime and native heap figures from Debug, all in bytes,
         * captured once when the snapshot is built.
         */
        private long heapTotal;
        private long heapFree;

        private long nativeSize;
        private long nativeAllocated;
        private long nativeFree;

        public MemorySnapshot() {
            Runtime runtime = Runtime.getRuntime();
            heapTotal = runtime.totalMemory();
            heapFree = runtime.freeMemory();

            nativeSize = Debug.getNativeHeapSize();
            nativeAllocated = Debug.getNativeHeapAllocatedSize();
            nativeFree = Debug.getNativeHeapFreeSize();
        }

        public String formatMemory() {
            final long max = Runtime.getRuntime().maxMemory();
            // Used heap is total minus free. Each figure is bytes divided by 1048576 to give MB,
            // and the signed values in brackets are this snapshot minus the baseline: a heap of 64
            // MB against a baseline of 48 MB prints "heap=64.00 (+16.00)".
            final long used = heapTotal - heapFree;
            final long prev_used = s_lastMemorySnapshot.heapTotal - s_lastMemorySnapshot.heapFree;
            return String.format(
                    Locale.ENGLISH,
                    "Memory: max=%.2f MB, heap=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB; free=%.2f (%+.2f) MB",
                    max / (1024 * 1024.0),
                    heapTotal / (1024 * 1024.0),
                    (heapTotal - s_lastMemorySnapshot.heapTotal) / (1024 * 1024.0),
                    used / (1024 * 1024.0),
                    (used - prev_used) / (1024 * 1024.0),
                    heapFree / (1024 * 1024.0),
                    (heapFree - s_lastMemorySnapshot.heapFree) / (1024 * 1024.0)
            );
        }

        public void logMemory(String prefix) {
            final long max = Runtime.getRuntime().maxMemory();
            // Same heap figures as formatMemory, plus native size, allocated and free, each with
            // its delta; the log entry is tagged with the prefix.
            final long used = heapTotal - heapFree;
            final long prev_used = s_lastMemorySnapshot.heapTotal - s_lastMemorySnapshot.heapFree;
            AppLog.log(String.format(
                    Locale.ENGLISH,
                    "Memory(%s): max=%.2f MB, heap=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB; free=%.2f (%+.2f) MB; " +
                            "Native: size=%.2f (%+.2f) MB, used=%.2f (%+.2f) MB, free=%.2f (%+.2f) MB",
                    prefix,
                    max / (1024 * 1024.0),
                    heapTotal / (1024 * 1024.0),
                    (heapTotal - s_lastMemorySnapshot.heapTotal) / (1024 * 1024.0),
                    used / (1024 * 1024.0),
                    (used - prev_used) / (1024 * 1024.0),
                    heapFree / (1024 * 1024.0),
                    (heapFree - s_lastMemorySnapshot.heapFree) / (1024 * 1024.0),

                    nativeSize / (1024 * 1024.0),
                    (nativeSize - s_lastMemorySnapshot.nativeSize) / (1024 * 1024.0),
                    nativeAllocated / (1024 * 1024.0),
                    (nativeAllocated - s_lastMemorySnapshot.nativeAllocated) / (1024 * 1024.0),
                    nativeFree / (1024 * 1024.0),
                    (nativeFree - s_lastMemorySnapshot.nativeFree) / (1024 * 1024.0)),
                    
                    true
            );
        }
    }

    public static String snapshotMemory(String prefix) {
        // Both outputs are computed before the baseline is replaced; swapping the order would make
        // every delta zero.
        MemorySnapshot snapshot = new MemorySnapshot();
        snapshot.logMemory(prefix);
        String result = snapshot.formatMemory();
        s_lastMemorySnapshot = snapshot;
        return result;
    }

    @Override
    public String getWifiMac() {
        String wifiMac = PersistentSettings.instance.getWifiMac();
        // Empty, the text "null" and the all-zero address count as unusable; a replacement is
        // derived from the fallback UID and stored, so later calls return it unchanged.
        if (AppLog.isEmpty(wifiMac) 
                || "null".equalsIgnoreCase(wifiMac) 
                || "02:00:00:00:00:00".equals(wifiMac)) {
            wifiMac = toIdString(getFallbackUid());
            PersistentSettings.instance.setWifiMac(wifiMac);
        }
        return wifiMac;
    }

    @Override
    public String getUid() {
        String uid = PersistentSettings.instance.getUid();
        // A stored UID that is empty or shorter than 8 characters is rebuilt from itself and the
        // fallback UID, then stored.
        if (AppLog.isEmpty(uid) || uid.length() < 8) {
            uid = buildUid(uid, getFallbackUid());
            PersistentSettings.instance.setUid(uid);
        }
        return uid;
    }

    @Override
    public String getAndroidId() {
        // Read fresh on every call, unlike deviceId, which is fixed at init.
        return Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static long getFallbackUid() {
        final String androidID = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        Long fallbackUID = null;
        // The ANDROID_ID is parsed with HexParser only when it passes isValidAndroidId; a rejected
        // or unparsable ID leads to a random value, so in that case the result may change between
        // calls.
        if (isValidAndroidId(androidID)) {
            try {
                HexParser parser = new HexParser(androidID, 16);
                fallbackUID = new Long(parser.longValue());
            } catch (Exception p_e) {
                AppLog.err("Failed to parse fallbackUID:" + androidID);
            }
        }
        if (fallbackUID == null) {
            fallbackUID = randomUid();
        }
        return fallbackUID;
    }

    private static Long randomUid() {
        // Seeded with the current time in milliseconds, so two calls within the same millisecond
        // yield the same value.
        Random generator = new Random(System.currentTimeMillis());
        return new Long(generator.nextLong());
    }

    private static boolean isValidAndroidId(final String androidID) {
        // Rejects an empty value, the text "null" in any case, and one specific fixed ID compared
        // case-insensitively.
        return !AppLog.isEmpty(androidID) && !"null".equalsIgnoreCase(androidID) && !"9774d56d682e549c".equalsIgnoreCase(androidID);
    }

    @Override
    public String getPushType() {
        // Checked in order, so a device that passes both checks reports "GCM", and one that passes
        // neither gives "none".
        if (isGcmAvailable()) {
            return "GCM";
        } else if (isAdmAvailable()) {
            return "ADM";
        } else {
            return "none";
        }
    }

    private static boolean isAdmAvailable() {
        try {
            // Presence is decided only by whether this class can be loaded.
            Class.forName("com.amazon.device.messaging.ADM");
            AppLog.debug("amazon.device.messaging is available");
            return true;
        } catch (ClassNotFoundException e) {
            AppLog.debug("amazon.device.messaging is not available: " + e);
            return false;
        }
    }

    private static boolean isGcmAvailable() {
        try {
            // Presence is decided by whether this package is installed; its version and state are
            // not checked.
            AppHolder.instance().getApplication().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            AppLog.debug("com.google.android.gms installed");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.debug("com.google.android.gms is not installed");
            return false;
        }
    }

    @Override
    public String getNetworkType() {
        ConnectivityManager mCM = (ConnectivityManager) AppHolder.instance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Results: "no" without a connectivity service, "none" without a connected network, fixed
        // names for Wi-Fi, WiMAX, Ethernet and Bluetooth, a generation label for mobile, and the
        // platform type name otherwise.
        String radioInfo = "no";
        if (mCM != null) {
            NetworkInfo netInfo = mCM.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                int netType = netInfo.getType();
                String netTypeName = netInfo.getTypeName();
                int netSubtype = netInfo.getSubtype();
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    radioInfo = "WIFI";
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    radioInfo = getMobileNetName(netSubtype);
                } else if (netType == ConnectivityManager.TYPE_WIMAX) {
                    radioInfo = "WIMAX";
                } else if (netType == ConnectivityManager.TYPE_ETHERNET) {
                    radioInfo = "ETHERNET";
                } else if (netType == ConnectivityManager.TYPE_BLUETOOTH) {
                    radioInfo = "BLUETOOTH";
                } else {
                    radioInfo = AppLog.safe(netTypeName);
                }
            } else {
                AppLog.err("TI:   not connected");
                radioInfo = "none";
            }
        } else {
            AppLog.log("TI: null ConnectivityManager");
        }
        return radioInfo;
    }

    private static String getMobileNetName(int networkType) {
        // Groups mobile subtypes by generation: LTE and IWLAN give "4G" and NR gives "5G"; an
        // unlisted subtype, such as 0 for unknown, returns its number as "unknown mobile
        // subtype=0".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";                
            default:
                return "unknown mobile subtype=" + networkType;
        }
    }

}
