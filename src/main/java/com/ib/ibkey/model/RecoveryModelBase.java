/*
 * Shared engine of the two recovery flows: a start step whose SDK call each subclass supplies
 * through a RecoveryRequester, and a common finish step. Each step runs as an asynchronous Action
 * that stores its outcome in its own atomic slot, and the action's notifier passes it to the
 * registered listener. Results that arrive with no listener wait and are replayed by
 * setRecoveryListener, start result first. A successful finish also hands the second value to
 * IbKeyInfo.applyRecovery.
 */
package com.ib.ibkey.model;

import AlvoVik.ActivationError;
import AlvoVik.BooleanResultListener;
import AlvoVik.SdkContext;

import com.ib.ibkey.model.recovery.RecoveryListener;
import com.ib.net.NamedTask;
import com.ib.session.EncryptedString;

import java.util.concurrent.atomic.AtomicReference;

abstract class RecoveryModelBase extends ModelBase<RecoveryListener> {

    /**
     * Lets subclasses choose the SDK call for the start step while StartRecoveryAction keeps the
     * encryption, logging and result handling.
     */
    interface RecoveryRequester {
        void request(SdkContext sdk, String first, String second, BooleanResultListener l);
    }

    private RecoveryListener listener;

    /**
     * Both slots are emptied with getAndSet(null) on delivery, so each result reaches a listener
     * once; a listener notified with nothing pending receives null.
     */
    private final AtomicReference<Result> startResult = new AtomicReference<>();

    private final AtomicReference<Result> finishResult = new AtomicReference<>();

    RecoveryModelBase(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    public void startRecovery(String firstArg, String secondArg) {
        prepareRequest();
        createStartAction(firstArg, secondArg).start();
    }

    protected abstract StartRecoveryAction createStartAction(String firstArg, String secondArg);

    @Override
    public void setRecoveryListener(RecoveryListener listener) {
        // Registration on a deactivated model is ignored, so nothing is replayed.
        if (isDeactivated()) {
            logger.error("Attempt to register to deactivated model!" + stateInfo());
            return;
        }

        this.listener = listener;
        if (listener != null) {
            notifyStartResult();
            notifyFinishResult();
        }
    }

    @Override
    public void finishRecovery(String first, String second) {
        new FinishRecoveryAction(getSdkContext(), first, second).start();
    }

    /**
     * With no listener registered the result stays in its slot and the skip is logged; the next
     * setRecoveryListener delivers it.
     */
    private void notifyStartResult() {
        if (listener != null) {
            listener.onStartResult(startResult.getAndSet(null));
        } else if (startResult.get() != null) {
            logger.log("StartRecovery result notification skipped due to missing listener." + stateInfo(), true);
        }
    }

    private void notifyFinishResult() {
        if (listener != null) {
            listener.onFinishResult(finishResult.getAndSet(null));
        } else if (finishResult.get() != null) {
            logger.log("FinishRecovery result notification skipped due to missing listener." + stateInfo(), true);
        }
    }

    /**
     * Package-visible so subclasses can build it in createStartAction with their own requester.
     */
    class StartRecoveryAction extends Action {

        /**
         * The plain arguments are wrapped as soon as the action is built and decrypted only inside
         * execute, just before the requester call.
         */
        private final EncryptedString firstValue = new EncryptedString();
        private final EncryptedString secondValue = new EncryptedString();
        private final RecoveryRequester requester;

        StartRecoveryAction(SdkContext sdk, RecoveryRequester requester, String firstValue, String secondValue) {
            super("StartRecoveryAction", sdk);
            this.requester = requester;
            this.firstValue.setPlainValue(firstValue);
            this.secondValue.setPlainValue(secondValue);
        }

        @Override
        protected final NamedTask createNotifier() {
            return new NamedTask("StartRecoveryAction notify") {
                @Override
                public void run() {
                    notifyStartResult();
                }
            };
        }

        @Override
        protected void execute(SdkContext sdk) {
            logger.log("StartRecoveryAction started", true);

            String first = firstValue.getDecryptedValue();
            String second = secondValue.getDecryptedValue();

            requester.request(sdk, first, second, new BooleanResultListener() {
                @Override
                public void onResult(boolean result) {
                    logger.log("startRecovery.success() result=" + result, true);
                    // The boolean from the SDK is only logged; any onResult produces a plain
                    // success Result.
                    startResult.set(new Result());
                    finish();
                }

                @Override
                public void onError(ActivationError error) {
                    logger.error("startRecovery fail: " + error);
                    // Failures use PasswordModelBase.Failure, the same type as the finish step, so
                    // both steps report errors with one type.
                    startResult.set(new PasswordModelBase.Failure(error));
                    finish();
                }
            });
        }
    }

    private class FinishRecoveryAction extends Action {

        private final EncryptedString firstValue = new EncryptedString();
        private final EncryptedString secondValue = new EncryptedString();

        FinishRecoveryAction(SdkContext sdk, String firstValue, String secondValue) {
            super("FinishRecoveryAction", sdk);
            this.firstValue.setPlainValue(firstValue);
            this.secondValue.setPlainValue(secondValue);
        }

        @Override
        protected final NamedTask createNotifier() {
            return new NamedTask("FinishRecoveryAction notify") {
                @Override
                public void run() {
                    notifyFinishResult();
                }
            };
        }

        @Override
        protected void execute(SdkContext sdk) {
            logger.log("FinishRecoveryAction started", true);

            String first = firstValue.getDecryptedValue();
            String second = secondValue.getDecryptedValue();

            sdk.finishRecovery(isUserKeyEnabled(), first, second, new BooleanResultListener() {
                @Override
                public void onResult(boolean result) {
                    logger.log("finishRecovery.success() result=" + result, true);
                    // The result is stored and the action finished before applyRecovery runs, and
                    // applyRecovery gets the second value decrypted again from its wrapper.
                    setResult(new Result());

                    IbKeyInfo.applyRecovery(secondValue.getDecryptedValue(), logger);
                }

                @Override
                public void onError(ActivationError error) {
                    logger.error("finishRecovery fail: " + error);
                    setResult(new PasswordModelBase.Failure(error));
                }

                // Shared by both callback branches so that storing the result and calling finish
                // always happen together.
                private void setResult(Result result) {
                    finishResult.set(result);
                    finish();
                }
            });
        }
    }
}
