/*
 * Shows a dialog that runs fingerprint authentication through either the native FingerprintHelper
 * or Samsung SPass, and reports the outcome to a FingerprintAuthCallback keyed by callId().
 * onCreateGuarded builds the handler and both listeners. onCreateDialog builds a non-cancelable
 * dialog with a Cancel button. Each onResume posts authenticate() after a short delay, and onPause
 * cancels both sensors. authenticate() prefers the native sensor when permission, hardware and an
 * enrolled fingerprint are all present, falls back to SPass, and otherwise asks for the
 * permission. The listeners share m_canceledByUser, m_cancellationSignal and
 * m_samsungIdentificationRestartNeeded.
 */
package atws.shared.auth.token;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.CancellationSignal;

import utils.AppLog;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;

import com.ib.fingerprint.FingerprintAuthCallback;
import com.ib.fingerprint.FingerprintHelper;

import com.samsung.android.sdk.pass.SpassFingerprint;

import javax.crypto.Cipher;

/**
 * handles showing UI and error handling dialog for sign/pwd token compute using Fingerprint hw
 */

public class FingerprintAuthDialogFragment extends TstBaseFragment {

    /**
     * Milliseconds that onResume waits before calling authenticate().
     */
    public static final int USE_FINGERPRINT_DELAY = 200;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the fingerprint permission
     * reply.
     */
    private static final int FINGERPRINT_PERMISSION_REQUEST = 1;
    private static final String FINGERPRINT_PERMISSION = "android.permission.USE_FINGERPRINT";

    /**
     * Milliseconds before SPass identification starts. The same delay applies to each retry after
     * startIdentify throws.
     */
    public static final int START_SAMSUNG_AUTH_DELAY = 100;

    /**
     * Milliseconds before the single native retry after error 5.
     */
    public static final int FINGERPRINT_BUSY_RETRY_TIMEOUT = 500;

    /**
     * When set, this takes precedence over the controller's callback in callback().
     */
    private FingerprintAuthCallback m_callback;
    private FingerprintHelper m_fingerPrintManager;

    private Handler m_handler;

    /**
     * A new signal is created for each native authenticate() call. It stays null until the first
     * native start, and cancel() reads null as "never started".
     */
    private CancellationSignal m_cancellationSignal;
    private TextView m_text;
    private FingerprintHelper.AuthCallback m_intCallback;
    private SpassFingerprint m_samsungFingerprint;
    private SpassFingerprint.IdentifyListener m_samsungCallback;

    /**
     * Reposted by startSamsungAuth(). Each exception from startIdentify schedules another attempt
     * after START_SAMSUNG_AUTH_DELAY.
     */
    private final Runnable s_samsungIdentificationTask = new Runnable() {
        @Override
        public void run() {
            try {
                m_samsungFingerprint.startIdentify(m_samsungCallback);
            } catch (Exception e) {
                log("SAMSUNG FINGERPRINT " + e.getMessage() + " Retrying in 100 ms", true);
                startSamsungAuth();
            }
        }
    };
    /**
     * Set when Samsung identification has to be started again after onFinished().
     */
    private boolean m_samsungIdentificationRestartNeeded = false;
    /**
     * Set by the Cancel button and by a cancelIdentify that throws. It is read by the native error
     * handler and by SPass onReady, and each of them clears it once consumed.
     */
    private boolean m_canceledByUser = false;

    /**
     * Sets {@link FingerprintAuthCallback} instance
     */
    public void setFingerprintAuthCallback(FingerprintAuthCallback callback) {
        m_callback = callback;
    }


    /**
     * Gets {@link FingerprintAuthCallback} instance
     */
    @Override
    protected FingerprintAuthCallback callback() {
        // Falls back to the TST controller's callback when none was set explicitly.
        return m_callback != null ? m_callback : super.callback();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        AppLog.info("FingerprintAuthDialogFragment.onCreateGuarded()");

        // The no-argument Handler binds to the Looper of the thread running onCreate, so every
        // delayed task posted here runs on that thread.
        m_handler = new Handler();
        Context context = getContext();

        m_fingerPrintManager = FingerprintHelper.create(context);
        // May be null. In that case no SPass listener is built and m_samsungCallback stays null.
        m_samsungFingerprint = FingerprintUtils.samsungFingerprint;

        m_intCallback = new FingerprintHelper.AuthCallback() {
            // Retry count for some special cases, when we'd like to retry fingerprint without user interaction
            private int retryCount = 0;

            // Counts non-matching touches reported by onAuthenticationFailed. For error 7 it
            // decides whether login may continue.
            private int failedAttempts = 0;

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                AppLog.err("FingerprintAuthDialogFragment.intCallback.onAuthenticationError() canceledByUser=" + m_canceledByUser + "; cancellationSignalisCanceled() = " + m_cancellationSignal
                        .isCanceled() + "; errMsgId=" + errMsgId + "; errString=" + errString);

                // Errors that arrive while the fragment is not resumed are ignored completely.
                if (isResumed()) {
                    showHelpMsg(ResourceStrings.getString(AppResources.StringKey.CONFIRM_FINGERPRINT));

                    // error 5 is retried below unless canceled by the user
                    if (5 != errMsgId || m_canceledByUser) {
                        // Cleared so that a later error is not mistaken for a user cancellation.
                        m_canceledByUser = false;

                        boolean tryPst = true;
                        // For error 7, continuing login is allowed only after at least one failed
                        // touch. For example, with failedAttempts 2, tryPst stays true; with 0 it
                        // becomes false, and the message is also shown as a toast.
                        if (7 == errMsgId) {
                            if (failedAttempts <= 0) {
                                tryPst = false;
                            }
                        }

                        String msg = errString != null ? errString.toString() : ResourceStrings.getString(AppResources.StringKey.FINGERPRINT_TRY_AGAIN);
                        // tryPst is passed as allowPinAuth together with the platform error id.
                        authFailed(errMsgId, msg, tryPst);
                        if (!tryPst) {
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                        log(String.format("onAuthenticationError msgId=%s , msg=%s, %s", errMsgId, msg, tryPst ? "Continue login(e.g. with PST)." : "Stop login."), true);
                    }
                    // The retry runs at most once per fragment instance because retryCount is
                    // never reset. A second error 5 takes neither branch, so the dialog stays open
                    // showing the confirm message. No retry happens once the signal has been
                    // cancelled, for example by onPause.
                    if (5 == errMsgId && !m_canceledByUser &&
                            m_cancellationSignal != null &&
                            !m_cancellationSignal.isCanceled() &&
                            retryCount == 0) {
                        // retry authentication once after a delay
                        retryCount++;
                        log("FINGERPRINT_ERROR_CANCELED, wait a bit and retry...");
                        m_handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                log("start authenticate() again after delay");
                                // Checked again after the delay because the fragment may have been
                                // paused in the meantime.
                                if (isResumed()) {
                                    authenticate();
                                }
                            }
                        }, FINGERPRINT_BUSY_RETRY_TIMEOUT);
                    }
                }
            }

            @Override
            public void onAuthenticationHelp(int helpId, CharSequence helpString) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationHelp() helpString=" + helpString);
                if (isResumed()) {
                    // show error on display
                    String msg = helpString != null ? helpString.toString() : "";
                    // A null help string clears the message text instead of showing "null".
                    showHelpMsg(msg);
                    log("Help: " + helpString, true);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintHelper.AuthResult result) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationSucceeded()");
                // Success is acted on only while the fragment is resumed. If it is not, the dialog
                // stays open and nothing is reported.
                if (isResumed()) {
                    FingerprintAuthCallback callback = callback();
                    if (callback != null) {
                        callback.authSucceedWithFingerprint(callId());
                    } else {
                        AppLog.warn("FingerprintAuthDialogFragment.onAuthenticationSucceeded ignored since callback is missing");
                    }
                    log("Succeed", true);
                    dismiss();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationFailed()");
                if (isResumed()) {
                    // The dialog stays open after a mismatch. The count only matters if error 7
                    // follows.
                    failedAttempts++;
                    Toast.makeText(getContext(), ResourceStrings.getString(AppResources.StringKey.FINGERPRINT_TRY_AGAIN), Toast.LENGTH_SHORT).show();
                    log("onAuthenticationFailed", true);
                }
            }
        };

        // The SPass listener exists only when an SPass instance is available.
        if (m_samsungFingerprint != null) {
            m_samsungCallback = new SpassFingerprint.IdentifyListener() {
                // Counts status 16 results. A timeout ends the dialog only after at least one of
                // these.
                private int tryAgainCount = 0;

                @Override
                public void onFinished(int status) {
                    logSamsung("onFinished: " + status);
                    if (isResumed()) {
                        // Statuses 12 and 16, and a timeout with no earlier mismatch, set the
                        // restart flag. Every other status reports a result and dismisses the
                        // dialog.
                        switch (status) {
                            case 12: // poor quality
                                String guide = m_samsungFingerprint.getGuideForPoorQuality();
                                showHelpMsg(guide);
                                logSamsung("Help from SPass: " + guide);
                                m_samsungIdentificationRestartNeeded = true;
                                break;

                            case 0: // success
                                FingerprintAuthCallback callback = callback();
                                if (callback != null) {
                                    callback.authSucceedWithFingerprint(callId());
                                } else {
                                    AppLog.warn("FingerprintAuthDialogFragment.SpassFingerprint.IdentifyListener:SUCCESS " +
                                            "ignored since callback is missing");
                                }
                                logSamsung("Succeed with SPass");

                                dismiss();
                                break;

                            case 16: // authentication failed
                                Toast.makeText(getContext(), ResourceStrings.getString(AppResources.StringKey.FINGERPRINT_TRY_AGAIN), Toast.LENGTH_SHORT).show();
                                logSamsung("Auth failed with SPass");
                                tryAgainCount++;
                                m_samsungIdentificationRestartNeeded = true;
                                break;

                            case 4: // timeout
                                // For example, status 16 followed by status 4 gives tryAgainCount
                                // 1, so the failure is reported with login allowed to continue. A
                                // first timeout with no mismatch only restarts identification.
                                if (tryAgainCount > 0) {
                                    authFailed(ResourceStrings.getString(AppResources.StringKey.FINGERPRINT_RECOGNITION_FAILED));
                                    dismiss();
                                    logSamsung("Auth timeout with SPass. Continue login(e.g. with PST).");
                                } else {
                                    logSamsung("Auth timeout with SPass");
                                    m_samsungIdentificationRestartNeeded = true;
                                }
                                break;

                            case 7: // sensor failed
                                // A sensor failure still lets login continue.
                                fail(ResourceStrings.getString(AppResources.StringKey.FINGERPRINT_RECOGNITION_FAILED), true, "Auth sensor failed with SPass. Continue login(e.g. with PST).");
                                break;

                            case 8: // canceled by user
                                // A user cancel reports an empty message and still lets login
                                // continue.
                                fail("", true, "Auth canceled by users. Continue login(e.g. with PST).");
                                break;
                            default:
                                // Any status not listed stops login, because allowPinAuth is
                                // false.
                                fail(ResourceStrings.getString(AppResources.StringKey.FINGERPRINT_RECOGNITION_FAILED), false, "Auth failed with SPass. Stop login.");
                                break;
                        }
                        logSamsung("SPass auth finished. Restart needed: " + m_samsungIdentificationRestartNeeded);
                        if (m_samsungIdentificationRestartNeeded) {
                            // The flag is cleared before restarting, so each request triggers
                            // exactly one restart.
                            m_samsungIdentificationRestartNeeded = false;
                            startSamsungAuth();
                        }
                    } else {
                        logSamsung("SPass auth finished, but dialog is not resumed.");
                    }
                }

                @Override
                public void onReady() {
                    logSamsung(" Identification is ready");
                    // Performs a cancellation that was deferred because an earlier cancelIdentify
                    // threw.
                    if (m_canceledByUser) {
                        m_canceledByUser = false;
                        cancelSamsungIdentifyIfNeeded();
                    }
                }

                @Override
                public void onStarted() {}

                @Override
                public void onCompleted() {}

                // Logs the reason, reports the failure with the given allowPinAuth, and closes the
                // dialog.
                private void fail(String failMsg, boolean canContinueLogin, String msg) {
                    logSamsung(msg);
                    authFailed(failMsg, canContinueLogin);
                    dismiss();
                }
            };
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(AppResources.LayoutIds.fingerprint_auth, null);
        m_text = (TextView) v.findViewById(AppResources.IdRes.fingerprint_text);

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.StringKey.LOG_IN_)
                .setNegativeButton(AppResources.StringKey.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The flag is set before cancel() so that the native error raised by the
                        // cancellation is reported as a failure rather than retried.
                        m_canceledByUser = true;
                        cancel();
                        cancelSamsungIdentifyIfNeeded();
                    }
                })
                .setView(v)
                .create();
        // Back presses and outside touches cannot close the dialog. Only Cancel or the code itself
        // can dismiss it.
        setCancelable(false);
        return dlg;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume posts a new attempt, and the resumed state is checked again when the
        // attempt runs.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    authenticate();
                }
            }
        }, USE_FINGERPRINT_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The hardware may throw on cancel. If the native signal was never created, cancel()
        // reports a failure that stops login.
        try {
            cancel();
        } catch (Exception e) {
            AppLog.warn("FingerPrintAuthDialog hardware issue in cancel");
        }
        cancelSamsungIdentifyIfNeeded();
    }

    /**
     * Shows the message in the dialog
     */
    private void showHelpMsg(String msg) {
        if (m_text != null) m_text.setText(msg);
    }

    /**
     * Starts native or Samsung authentication, or requests the fingerprint permission.
     * Uses authFailed() to report errors.
     */
    private void authenticate() {
        log("FingerprintAuthDialogFragment.authenticate()");
        Context context = getContext();
        // The SPass checks are evaluated up front because both branches below need them.
        boolean samsungHardwareDetected = FingerprintUtils.isSamsungHardwareDetected();
        boolean hasSamsungEnrolledFingerprint = FingerprintUtils.hasSamsungEnrolledFingerprint();
        // The native path requires both the permission and a helper instance. When both sensors
        // are usable, native wins.
        if (FingerprintUtils.hasFingerprintPermission(context) && m_fingerPrintManager != null) {
            boolean nativeHardwareDetected = FingerprintUtils.isNativeHardwareDetected(context, m_fingerPrintManager);
            boolean hasNativeEnrolledFingerprint = FingerprintUtils.hasNativeEnrolledFingerprint(context, m_fingerPrintManager);
            if (nativeHardwareDetected && hasNativeEnrolledFingerprint) {
                try {
                    FingerprintHelper.CryptoWrapper crypto = new FingerprintHelper.CryptoWrapper((Cipher) null);
                    // A fresh signal per attempt keeps an earlier cancellation from affecting the
                    // new one.
                    m_cancellationSignal = new CancellationSignal();
                    m_fingerPrintManager.authenticate(crypto, 0, m_cancellationSignal, m_intCallback, null);
                    log("Started", true);
                } catch (Exception e) {
                    log().err("Failed!", e);
                    // A start failure is reported with login allowed to continue, and the dialog
                    // is left open.
                    authFailed(ResourceStrings.getString(AppResources.StringKey.AUTH_FAILED));
                }
            } else if (samsungHardwareDetected && hasSamsungEnrolledFingerprint) {
                startSamsungAuth();
            } else {
                AppLog.warn("unable to start authenticate() nativeHardwareDetected=" + nativeHardwareDetected + "; hasNativeEnrolledFingerprint=" + hasNativeEnrolledFingerprint + "; samsungHardwareDetected=" +
                        samsungHardwareDetected + "; hasSamsungEnrolledFingerprint=" + hasSamsungEnrolledFingerprint);
                authFailed("unable to start authenticate");
                // Neither sensor is usable, so the failure is reported and the dialog is closed.
                dismiss();
            }
        } else {
            // Without the native permission, SPass is used if it is usable. Otherwise the
            // permission is requested, and authenticate() runs again once it is granted.
            if (!samsungHardwareDetected || !hasSamsungEnrolledFingerprint) {
                requestPermissionForFingerprint();
            } else {
                startSamsungAuth();
            }
        }
    }

    private void cancel() {
        if (m_cancellationSignal != null) { // can be null even for m_fingerprintManager != null !
            m_cancellationSignal.cancel();
        } else {
            AppLog.warn("FingerprintAuthDialogFragment.cancel() is called, but m_cancellationSignal is null. " +
                    "Authentication was not started. Logging out.");
            // Pausing or cancelling before the native start reports a failure that stops login.
            authFailed(ResourceStrings.getString(AppResources.StringKey.FINGERPRINT_RECOGNITION_FAILED), false);
        }
    }

    /**
     * request permission for fingerprint
     */
    private void requestPermissionForFingerprint() {
        // The rationale toast is shown before the system permission prompt, not instead of it.
        if (shouldShowRequestPermissionRationale(FINGERPRINT_PERMISSION)) {
            Toast.makeText(getContext(), ResourceStrings.getString(AppResources.StringKey.FINGERPRINT_PERMISSION_NEEDED), Toast.LENGTH_LONG).show();
        }
        requestPermissions(new String[]{FINGERPRINT_PERMISSION}, FINGERPRINT_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == FINGERPRINT_PERMISSION_REQUEST) {
            // if we got users permission to access fingerprint, start authentication
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                authenticate();
            } else {
                authFailed(ResourceStrings.getString(AppResources.StringKey.NO_PERMISSION));
                dismiss();
            }
        } else {
            authFailed(ResourceStrings.getString(AppResources.StringKey.NO_PERMISSION));
        }
    }

    private void startSamsungAuth() {
        // Identification starts after a delay, on the handler's thread.
        m_handler.postDelayed(s_samsungIdentificationTask, START_SAMSUNG_AUTH_DELAY);
    }

    @Override
    protected String logPrefix() {
        return "Fingerprint fragment";
    }

    private void logSamsung(String message) {
        log("SAMSUNG FINGERPRINT " + message, true);
    }

    /**
     * Cancels samsung identification if SPass != null
     */
    private void cancelSamsungIdentifyIfNeeded() {
        if (m_samsungFingerprint != null) {
            try {
                // If this throws, the flag is set so that onReady can cancel identification again
                // later.
                m_samsungFingerprint.cancelIdentify();
            } catch (Exception e) {
                // onReady() cancels the identification again when this flag is set
                m_canceledByUser = true;
                log(e.getMessage(), true);
            }
        }
    }
}
