/*
 * Chooses and shows the confirmation dialog for a stored-token login: startAuth() shows the
 * fingerprint fragment when a platform or vendor reader has an enrolled finger, otherwise the PIN
 * fragment. show() records this instance in a static field before the fragment appears, so the
 * dialog can reach the callback through current(), and passes an id in the fragment arguments. The
 * static checks read the application context from AppHolder and combine FingerprintUtils results;
 * createDialog() reports which confirmation applies.
 */
package atws.shared.auth.token;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.ib.fingerprint.FingerprintAuthCallback;
import com.ib.fingerprint.FingerprintAuthManager;
import com.ib.fingerprint.FingerprintHelper;

import atws.shared.R;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import utils.AppLog;

/**
 * Confirms the user with fingerprint, or with the device PIN/pattern when no finger is enrolled,
 * before a stored token is used. The dialogs report to the callback of the TokenAuth that started
 * them (current()).
 */
public class TokenAuth {
    /**
     * Last instance to show a dialog; only show() assigns it, so it is replaced by the next dialog
     * and not cleared.
     */
    private static volatile TokenAuth s_current;
    /**
     * Source of ids for dialogs started without a callback; starts at 1 and grows by one per such
     * dialog.
     */
    private static long s_nextUid = 1;

    private final FragmentManager fragmentManager;
    private final FingerprintAuthCallback callback;

    public TokenAuth(FragmentManager fragmentManager, FingerprintAuthCallback callback) {
        this.fragmentManager = fragmentManager;
        this.callback = callback;
    }

    /** The TokenAuth whose dialog is showing, or null. */
    public static TokenAuth current() {
        return s_current;
    }

    public FingerprintAuthCallback getCallback() {
        return callback;
    }

    protected FingerprintAuthDialogFragment createFragment() {
        return new FingerprintAuthDialogFragment();
    }

    /** Fingerprint when a finger is enrolled, otherwise the PIN dialog. */
    public void startAuth() {
        // An enrolled finger is needed, not just a reader, so a device with a reader but no finger
        // goes to the PIN dialog.
        if (isFingerprintAvailable()) {
            show(createFragment(), "fingerprint");
        } else {
            startPinAuth();
        }
    }

    public void startPinAuth() {
        show(new PinAuthDialogFragment(), "pin");
    }

    private void show(TstBaseFragment fragment, String tag) {
        // Set before showing, so current() already returns this instance when the fragment looks
        // it up.
        s_current = this;
        Bundle args = new Bundle();
        // The callback's own id is passed so its answers can be matched to this call; for example
        // a TokenAuthDialog with uid 3 puts 3 under atws.uid.
        args.putLong("atws.uid", callback != null ? callback.callUid() : s_nextUid++);
        fragment.setArguments(args);
        fragment.show(fragmentManager, tag);
    }

    private static Context context() {
        return AppHolder.instance().getApplication();
    }

    /**
     * True when the platform reader (with permission granted) or the vendor reader has an enrolled
     * finger.
     */
    public static boolean isFingerprintAvailable() {
        Context c = context();
        return hasEnrolledFingerprint((Application) c, FingerprintHelper.create(c));
    }

    /** A secure lock screen (PIN, pattern or password) is set. */
    public static boolean isLockEnabled() {
        KeyguardManager km = (KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as no lock.
        return km != null && km.isKeyguardSecure();
    }

    public static boolean isFingerprintEnabled() {
        return isFingerprintAvailable();
    }

    public static boolean isSecurityAvailable() {
        return isLockOrFingerprintAvailable();
    }

    public static boolean isLockOrFingerprintAvailable() {
        return isLockEnabled() || isFingerprintAvailable();
    }

    public static boolean isPermissionGranted(Application app) {
        return FingerprintAuthManager.hasPermission(app);
    }

    public static boolean isHardwareDetectedNative(Application app, FingerprintHelper helper) {
        return FingerprintUtils.isNativeHardwareDetected(app, helper);
    }

    public static boolean isHardwareDetectedSamsung() {
        return FingerprintUtils.isSamsungHardwareDetected();
    }

    public static boolean isHardwareDetected(Application app, FingerprintHelper helper) {
        // Either reader suffices: the platform result is tried first, then the vendor one.
        return isHardwareDetectedNative(app, helper) || isHardwareDetectedSamsung();
    }

    public static boolean hasEnrolledFingerprintNative(Application app, FingerprintHelper helper) {
        return FingerprintUtils.hasNativeEnrolledFingerprint(app, helper);
    }

    public static boolean hasEnrolledFingerprintSamsung() {
        return FingerprintUtils.hasSamsungEnrolledFingerprint();
    }

    public static boolean hasEnrolledFingerprint(Application app, FingerprintHelper helper) {
        return hasEnrolledFingerprintNative(app, helper) || hasEnrolledFingerprintSamsung();
    }

    /** Tells which confirmation the token login uses on this device. */
    public static Dialog createDialog(Activity activity) {
        // Fingerprint wins over the lock screen; for example with no enrolled finger but a PIN set
        // the message is the PIN/pattern string, and with neither it is NONE.
        int msg = isFingerprintAvailable() ? R.string.FINGERPRINT : isLockEnabled() ? R.string.PIN_PATTERN : R.string.NONE;
        AppLog.debug("TokenAuth.createDialog security=" + ResourceStrings.getString(msg));
        return new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(R.string.OK, null).create();
    }
}
