/*
 * Keeps process-wide recovery state in static flags and fills them by asking the SDK whether
 * recovery is eligible. checkRecoveryIfNeeded starts a background check and waits at most three
 * seconds for its callback, which sets the flags under a shared lock and wakes the caller; a
 * slower answer still sets the flags later. isRecoveryPossible needs both flags set and the key
 * not activated. syncUuidChange switches the session into recovery mode when the key's UUID
 * changed.
 */
package com.ib.ibkey.model;

import AlvoVik.ActivationError;
import AlvoVik.ConnectionStateListener;
import AlvoVik.IbKeyAccessor;
import AlvoVik.SdkContext;

import com.ib.session.Logger;
import com.ib.session.SessionFlags;
import com.ib.session.StudyGroup;

import java.util.concurrent.TimeUnit;

public class RecoveryHelper {
    private static final Logger LOG = new Logger("KeyRMM");

    public static boolean AUTO_CHECK = true;

    /**
     * Volatile because the SDK callback writes them on another thread; recoveryPossible counts
     * only once recoveryChecked is true.
     */
    private static volatile boolean recoveryPossible;
    private static volatile boolean recoveryChecked;

    private static SessionFlags getDefaultModel() {
        return StudyGroup.flags();
    }

    public static void checkRecoveryIfNeeded() {
        if (shouldLog()) {
            LOG.debug("checkRecoveryIfNeeded()");
        }
        String message;
        if (IbKeyInfo.isIbKeyActivated()) {
            //IBKey activated
            message = "ibKeyActivated";
        } else {
            // Every call made while no check has completed starts a new thread, so repeated calls
            // during a slow check run several checks.
            if (!recoveryChecked) {
                Object lock = new Object();
                new RecoveryCheckThread(lock).start();
                synchronized (lock) {
                    try {
                        // Waits up to 3000 ms for the callback's notify; a timeout or interrupt
                        // just ends the wait, and the message records whether the flags were set
                        // by then.
                        lock.wait(3000);
                    } catch (InterruptedException e) {
                    }
                    if (recoveryChecked) {
                        message = "checkRecoveryEligibility done quickly";
                    } else {
                        message = "checkRecoveryEligibility takes too much time - ignoring results for now";
                    }
                }
            } else {
                message = "recoveryChecked";
            }
        }
        LOG.log("checkRecoveryIfNeeded - " + message, true);
    }

    public static boolean isRecoveryPossible(boolean ibKeyActivated) {
        // Example: not activated, checked and eligible gives true; a check that has not completed
        // gives false whatever recoveryPossible holds.
        return !ibKeyActivated && recoveryChecked && recoveryPossible;
    }

    public static boolean isRecoveryAllowed() {
        return isRecoveryPossible(IbKeyInfo.isIbKeyActivated());
    }

    public static void syncUuidChange() {
        // Runs only while recovery mode (the fingerprint flag) is off and a key is present; a
        // changed UUID turns recovery mode on and the PIN flag off, so later calls skip the check.
        if (!getDefaultModel().isFingerprintEnabled()) {
            IbKeyAccessor internalKey = StudyGroup.instance().keyAccessor();
            boolean userKeyEnabled = IbKeyInfo.isUserKeyEnabled();
            if (SdkContext.isKeyPresent(userKeyEnabled, internalKey)) {
                if (IbKeyInfo.keyInfoFor(internalKey).hasUuidChanged(userKeyEnabled)) {
                    StudyGroup.instance().log("detected UUID change", true);
                    getDefaultModel().setFingerprintEnabled(true);
                    getDefaultModel().setPinEnabled(false);
                }
            }
        }
    }

    public static boolean isRecoveryMode() {
        return StudyGroup.flags().isFingerprintEnabled();
    }

    private static boolean shouldLog() {
        return StudyGroup.instance().isDebugLogging() || (getDefaultModel().isPinEnabled() && getDefaultModel().isBiometricEnabled());
    }


    public static void resetRecoveryFlags() {
        recoveryPossible = recoveryChecked = false;
    }

    public static void setRecoveryFlags() {
        recoveryPossible = recoveryChecked = true;
    }


    private static class RecoveryCheckThread extends Thread {
        private final Object lock;

        RecoveryCheckThread(Object lock) {
            super("recovery check");
            this.lock = lock;
        }

        @Override
        public void run() {
            // With an active session the check is delayed ten seconds, longer than the caller's
            // three-second wait, so the caller proceeds without a result.
            if (StudyGroup.flags().isSessionActive()) {
                try {
                    LOG.debug("simulating SlowRecoveryCheck");
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            final SdkContext sdk = IbKeyInfo.defaultSdk();
            if (shouldLog()) {
                LOG.debug("checkRecoveryIfNeeded - checkRecoveryEligibility ...");
            }
            sdk.checkRecoveryEligibility(IbKeyInfo.isUserKeyEnabled(), new ConnectionStateListener() {
                @Override
                public void onStateChanged(boolean result, boolean fromStandalone) {
                    LOG.log("***checkRecoveryEligibility.success() eligibility=" + result + ", from Standalone=" + fromStandalone, true);

                    // notify requires holding the lock's monitor, and setting both flags inside it
                    // finishes them before the waiting caller resumes.
                    synchronized (lock) {
                        recoveryPossible = result;
                        recoveryChecked = true;
                        lock.notify();
                    }
                }

                @Override
                public void onError(ActivationError error) {
                    LOG.log("***checkRecoveryEligibility.fail. (" + error.getCode() + ") " + error.getMessage(), true);

                    synchronized (lock) {
                        // An error counts as a completed check with recovery not possible, so
                        // later checkRecoveryIfNeeded calls start no new thread until
                        // resetRecoveryFlags.
                        recoveryPossible = false;
                        recoveryChecked = true;
                        lock.notify();
                    }
                }
            });

            LOG.log("checkRecoveryIfNeeded - DONE; s_recoveryPossible=" + recoveryPossible, true);
        }
    }

}
