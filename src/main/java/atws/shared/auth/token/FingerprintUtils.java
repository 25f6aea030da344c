/*
 * Answers whether fingerprint confirmation can work on this device, checking the platform reader
 * through the given helper and, separately, the vendor SDK's reader held in a static field.
 */
package atws.shared.auth.token;

import android.content.Context;

import com.ib.fingerprint.FingerprintAuthManager;
import com.ib.fingerprint.FingerprintHelper;
import com.samsung.android.sdk.pass.SpassFingerprint;

/**
 * Fingerprint capability checks for the token dialogs: the platform reader, or the vendor SDK's.
 */
public class FingerprintUtils {
    /** The vendor SDK's reader, null when the SDK is not supported. */
    public static SpassFingerprint samsungFingerprint = FingerprintAuthManager.samsungFingerprint;

    public static boolean hasFingerprintPermission(Context context) {
        return FingerprintAuthManager.hasPermission(context);
    }

    /**
     * The platform checks count only when the fingerprint permission is granted; without it they
     * return false even if a reader exists.
     */
    public static boolean isNativeHardwareDetected(Context context, FingerprintHelper helper) {
        return hasFingerprintPermission(context) && helper.isHardwareDetected();
    }

    public static boolean hasNativeEnrolledFingerprint(Context context, FingerprintHelper helper) {
        return hasFingerprintPermission(context) && helper.hasEnrolledFingerprints();
    }

    public static boolean isSamsungHardwareDetected() {
        return samsungFingerprint != null;
    }

    /**
     * An exception from the vendor SDK is read as no enrolled finger, so callers get false rather
     * than an error.
     */
    public static boolean hasSamsungEnrolledFingerprint() {
        try {
            return samsungFingerprint != null && samsungFingerprint.hasRegisteredFinger();
        } catch (Exception e) {
            return false;
        }
    }
}
