/*
 * Decides how a fragment authenticates the user. Static checks combine the platform fingerprint
 * manager, reached through FingerprintHelper, with an optional Samsung Pass reader that init sets
 * up. An instance's startAuthentication then chooses fingerprint listening, a PIN fallback, or a
 * failure that sends the user to the lock screen. init must run first, because the checks and the
 * constructor read the logger and application it stores. Subclasses supply the lock message, the
 * listening and the fallback screen.
 */
package com.ib.fingerprint;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ib.net.AppLogger;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

public abstract class FingerprintAuthManager {

    // Static part
    private static AppLogger logger = null;
    private static Application application = null;
    /**
     * Stays null unless init finds the Samsung fingerprint feature; isSamsungHardwareDetected and
     * hasSamsungEnrolledFingerprint use that null as "no Samsung reader".
     */
    public static SpassFingerprint samsungFingerprint = null;

    /**
     * Logger and application are stored before the Samsung SDK is tried, so they are set even when
     * it fails. An unsupported SDK is ignored silently and any other Throwable is logged; in both
     * cases samsungFingerprint stays null.
     */
    public static void init(AppLogger appLogger, Application app) {
        FingerprintAuthManager.logger = appLogger;
        FingerprintAuthManager.application = app;
        Spass spass = new Spass();
        try {
            spass.initialize(app);
            if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
                logger.log("SAMSUNG FINGERPRINT Fingerprint capable device", true);
                samsungFingerprint = new SpassFingerprint(app);
            }
        } catch (SsdkUnsupportedException ex) {
            // Samsung SDK not supported on this device
        } catch (Throwable t) {
            logger.log("SAMSUNG FINGERPRINT  init error: " + t, t);
        }
    }

    // Fingerprint capability detections
    public static boolean isFingerprintAvailable(Context context, FingerprintHelper mFingerprintHelper) {
        // Either source is enough: a finger enrolled on the platform manager or on the Samsung
        // reader.
        return hasNativeEnrolledFingerprint(context, mFingerprintHelper) || hasSamsungEnrolledFingerprint();
    }

    public static boolean hasSamsungEnrolledFingerprint() {
        try {
            if(samsungFingerprint != null) {
                return samsungFingerprint.hasRegisteredFinger();
            } else
                return false;
        } catch (Exception e) {
            logger.logError("hasSamsungEnrolledFingerprint",  "hasSamsungEnrolledFingerprint error: " + e);
            return false;
        }
    }

    /**
     * Without the USE_FINGERPRINT grant the helper is never asked and the answer is false. An
     * exception thrown by the check is logged and also reported as false.
     */
    public static boolean hasNativeEnrolledFingerprint(Context context, FingerprintHelper mFingerprintHelper) {
        try {
            if (hasPermission(context)) {
                // Using android fingerprint
                return mFingerprintHelper.hasEnrolledFingerprints();
            }
            return false;
        } catch (Exception e) {
            logger.logError("hasNativeEnrolledFingerprint",  "hasNativeEnrolledFingerprint error: " + e);
            return false;
        }
    }

    public static boolean isFingerprintReady(Context context, FingerprintHelper mFingerprintHelper) { // true when device detects fingerprint hardware
        return isNativeHardwareDetected(context, mFingerprintHelper) || isSamsungHardwareDetected();
    }

    public static boolean isNativeHardwareDetected(Context context, FingerprintHelper mFingerprintHelper) {
        try {
            if (hasPermission(context)) {
                // Using android fingerprint
                return mFingerprintHelper.isHardwareDetected();
            }
            return false;
        } catch (Exception e) {
            logger.logError("isNativeHardwareDetected",  "isNativeHardwareDetected error: " + e);
            return false;
        }
    }

    public static boolean isSamsungHardwareDetected() {
        return FingerprintAuthManager.samsungFingerprint != null;
    }

    /**
     * Also true with no fingerprint at all when a secure lock credential exists, which is how
     * startAuthentication can still reach showPinFallback.
     */
    public static boolean canUseFingerprint() {
        // Native fingerprint set up, otherwise a secure device credential
        return isNativeFingerprintSetUp() || isDeviceCredentialSet();
    }

    public static boolean isNativeFingerprintSetUp() {
        // Builds a fresh helper on the application context for each call.
        FingerprintHelper mFingerprintHelper = FingerprintHelper.create(FingerprintAuthManager.application);
        // Both parts also accept Samsung Pass results, so this is true on a Samsung device with an
        // enrolled finger even when the platform manager reports none.
        return isNativeFingerprintSupported() && isFingerprintAvailable(FingerprintAuthManager.application, mFingerprintHelper);
    }

    private static boolean isDeviceCredentialSet() {
        KeyguardManager keyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // Needs Lollipop or later and a secure keyguard. Otherwise it returns false without
        // building an intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && keyguardManager.isKeyguardSecure()) {
            // createConfirmDeviceCredentialIntent() will return null if no user password set
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("dummy", "dummy");
            if (intent == null) {
                logger.log("createConfirmDeviceCredentialIntent", "createConfirmDeviceCredentialIntent returned null! No PIN/Pattern TST!");
            }
            // The intent must also resolve to an activity in this package manager, so a credential
            // only counts if the confirmation screen can actually be launched.
            return intent != null && intent.resolveActivity(application.getPackageManager()) != null;
        }
        return false;
    }

    public static boolean isApiLevelSupported() {
        // Only the API level is checked here; FingerprintHelper itself reports no hardware and no
        // enrollment below M.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNativeFingerprintSupported() {
        FingerprintHelper mFingerprintHelper = FingerprintHelper.create(FingerprintAuthManager.application);
        return isApiLevelSupported() && isFingerprintReady(FingerprintAuthManager.application, mFingerprintHelper);
    }

    public static boolean hasPermission(Context context) {
        int res = ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
        boolean hasPermission = res == PackageManager.PERMISSION_GRANTED;
        return hasPermission;
    }

    // Fragment specific instance part
    private final Fragment hostFragment;
    private final FingerprintAuthCallback callback;
    private final FingerprintHelper fingerprintHelper;

    protected Fragment getFragment() {
        return hostFragment;
    }

    protected FingerprintAuthCallback getCallback() {
        return callback;
    }

    /**
     * The helper is built on the application stored by init, not on the fragment's context, so
     * init must be called before any instance is created.
     */
    public FingerprintAuthManager(Fragment hostFragment, FingerprintAuthCallback callback) {
        this.hostFragment = hostFragment;
        this.callback = callback;
        this.fingerprintHelper = FingerprintHelper.create(FingerprintAuthManager.application);
    }

    public void startAuthentication() {
        logger.logDebug("FingerprintAuthManager.startAuthentication()");

        // Neither a usable fingerprint nor a device credential: the failure is reported with
        // triggerLockAuth true, and neither fingerprint nor fallback is started.
        if (!canUseFingerprint()) {
            // Either cannot use FP or PIN
            // Go to lock screen
            callback.authFailed(getLockMessage(), callback.callUid(), true);
            return;
        }

        // If we can use fingerprint, use that. Otherwise, fall back to PIN
        if (isFingerprintReady(application, fingerprintHelper) && canAuthenticate()) {
            startFingerprintListening();
        } else {
            showPinFallback();
        }
    }

    private boolean canAuthenticate() {
        return isFingerprintAvailable(application, fingerprintHelper);
    }

    /**
     * Hooks for subclasses: the text for the lock-screen failure, starting the scan, and showing
     * the PIN fallback.
     */
    protected abstract String getLockMessage();
    protected abstract void startFingerprintListening();
    protected abstract void showPinFallback();
}
