package com.ib.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Thin layer over the platform FingerprintManager. Below API 23 it returns false or does nothing,
 * so callers need no version checks.
 */
public final class FingerprintHelper {

    public static FingerprintHelper create(Context context) {
        return new FingerprintHelper(context);
    }

    private final Context context;

    private FingerprintHelper(Context context) {
        this.context = context;
    }

    /**
     * Carries the crypto object unwrapped from a successful scan; it is null when authentication
     * ran without one.
     */
    public static final class AuthResult {
        private final CryptoWrapper cryptoObject;
        public AuthResult(CryptoWrapper cryptoObject) {
            this.cryptoObject = cryptoObject;
        }
    }

    /**
     * A wrapper around the crypto object. It provides access to the crypto object used to authenticate
     * users via fingerprint.
     */
    public static class CryptoWrapper {
        private final Signature signature;
        private final Cipher cipher;
        private final Mac mac;

        public Signature getSignature() {
            return signature;
        }

        public Cipher getCipher() {
            return cipher;
        }

        public Mac getMac() {
            return mac;
        }

        /**
         * Exactly one of signature, cipher or mac is non-null: each constructor sets one and nulls
         * the others.
         */
        public CryptoWrapper(Signature signature) {
            this.signature = signature;
            this.cipher = null;
            this.mac = null;
        }

        public CryptoWrapper(Cipher cipher) {
            this.cipher = cipher;
            this.signature = null;
            this.mac = null;
        }

        public CryptoWrapper(Mac mac) {
            this.mac = mac;
            this.cipher = null;
            this.signature = null;
        }
    }

    /**
     * Checks to see if fingerprints are enrolled.
     *
     * @return true if has enrolled fingerprints
     */
    public boolean hasEnrolledFingerprints() {
        // FingerprintManager exists only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManager fingerprintManager = getFingerprintManager(context);
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Checks to see if the current device has the necessary fingerprint hardware.
     *
     * @return true if hardware is present and functioning
     */
    public boolean isHardwareDetected() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManager fingerprintManager = getFingerprintManager(context);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }


    /**
     * Starts fingerprint authentication when a fingerprint manager is available.
     * @param cryptoObject crypto object to authenticate with
     * @param flags authentication flags
     * @param cancel signal to cancel the authentication
     * @param callback listener after the scan is complete
     * @param handler handler for the callback events
     */
    public void authenticate(@Nullable CryptoWrapper cryptoObject,
                             int flags,
                             @Nullable androidx.core.os.CancellationSignal cancel,
                             @NonNull AuthCallback callback,
                             @Nullable Handler handler) {

        // Below API 23, or with no manager, this returns without calling any AuthCallback method,
        // so callers must not wait for one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        FingerprintManager fingerprintManager = getFingerprintManager(context);

        if (fingerprintManager != null) {
            CancellationSignal cancellationSignal = null;
            if (cancel != null) {
                // The androidx signal wraps a platform CancellationSignal; the cast unwraps it for
                // the platform call.
                cancellationSignal = (CancellationSignal) cancel.getCancellationSignalObject();
            }
            // A null wrapper, or one holding no object, makes this authenticate without crypto.
            fingerprintManager.authenticate(toCryptoObject(cryptoObject), cancellationSignal, flags, buildCallback(callback), handler);
        }
    }

    /**
     * Get system fingerprint manager for current context
     * @return fingerprint manager or {@code null}
     */
    @Nullable
    @TargetApi(Build.VERSION_CODES.M)
    private static FingerprintManager getFingerprintManager(Context context) {
        // On API 23 the manager is returned without a feature check. Above 23 it is returned only
        // when FEATURE_FINGERPRINT is declared. Below 23 the result is always null.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            return context.getSystemService(FingerprintManager.class);

        } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)){
                return context.getSystemService(FingerprintManager.class);
            } else return null;

        } else return null;
    }

    @Nullable
    @TargetApi(Build.VERSION_CODES.M)
    private static FingerprintManager.CryptoObject toCryptoObject(@Nullable FingerprintHelper.CryptoWrapper cryptoObject) {
        // Cipher takes precedence, then signature, then mac; with none set the result is null,
        // meaning no crypto.
        if (cryptoObject == null) {
            return null;
        }

        if (cryptoObject.getCipher() != null) {
            return new FingerprintManager.CryptoObject(cryptoObject.getCipher());
        } else if (cryptoObject.getSignature() != null) {
            return new FingerprintManager.CryptoObject(cryptoObject.getSignature());
        } else if (cryptoObject.getMac() != null) {
            return new FingerprintManager.CryptoObject(cryptoObject.getMac());
        } else {
            return null;
        }
    }

    @Nullable
    @TargetApi(Build.VERSION_CODES.M)
    static FingerprintHelper.CryptoWrapper fromCryptoObject(@Nullable FingerprintManager.CryptoObject cryptoObject) {
        // Mirror of toCryptoObject with the same precedence, used when wrapping a success result.
        if (cryptoObject == null) {
            return null;
        }

        if (cryptoObject.getCipher() != null) {
            return new FingerprintHelper.CryptoWrapper(cryptoObject.getCipher());
        } else if (cryptoObject.getSignature() != null) {
            return new FingerprintHelper.CryptoWrapper(cryptoObject.getSignature());
        } else if (cryptoObject.getMac() != null) {
            return new FingerprintHelper.CryptoWrapper(cryptoObject.getMac());
        } else {
            return null;
        }
    }

    /**
     * A wrapper around {@link FingerprintManager} callbacks.
     */
    public abstract static class AuthCallback {

        /**
         * Called when an unrecoverable error has been encountered and the operation is complete.
         *
         * @param errorCode error code
         * @param errString error message
         */
        public void onAuthenticationError(int errorCode, CharSequence errString) {

        }

        /**
         * Called when a recoverable error has been encountered during authentication.
         *
         * @param helpCode   help code
         * @param helpString help message
         */
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

        }

        /**
         * Called when a fingerprint is valid but not recognized.
         */
        public void onAuthenticationFailed() {

        }

        /**
         * Called when a fingerprint is recognized.
         *
         * @param result result
         */
        public void onAuthenticationSucceeded(FingerprintHelper.AuthResult result) {

        }
    }

    /**
     * Maps each platform callback one-to-one onto the AuthCallback method of the same name; success is
     * rewrapped, so callers never see the platform CryptoObject.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static FingerprintManager.AuthenticationCallback buildCallback(final FingerprintHelper.AuthCallback callback) {
        return new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // getCryptoObject() is null when no crypto was used, and it passes through as a
                // null wrapper.
                callback.onAuthenticationSucceeded(new FingerprintHelper.AuthResult(fromCryptoObject(result.getCryptoObject())));
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }
        };
    }
}
