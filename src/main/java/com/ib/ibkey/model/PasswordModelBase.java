/*
 * Changes the device PIN. changePin runs one SDK call on a worker thread, and its callback stores
 * a Result in changeResult and then finishes the action. The action's notifier passes the result
 * to the listener on the UI thread. Each result is taken with getAndSet(null), so a listener gets
 * it once.
 */
package com.ib.ibkey.model;

import AlvoVik.ActivationError;
import AlvoVik.CompletionListener;
import AlvoVik.SdkContext;

import com.ib.ibkey.IbKeyValidator;
import com.ib.ibkey.model.listener.ControllerListener;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Model of the PIN change screen: the user's credentials and current PIN authorize the new PIN.
 */
public class PasswordModelBase extends IbKeyInfo {
    public static final String KEY = createKey("PIN");

    private final IbKeyValidator validator = new IbKeyValidator();
    /**
     * Written on the SDK callback thread and read on the UI thread. It holds one result, so a
     * newer result replaces one not yet taken.
     */
    private final AtomicReference<Result> changeResult = new AtomicReference<>();
    private ControllerListener listener;

    public PasswordModelBase(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    protected String getKey() {
        return KEY;
    }

    public IbKeyValidator getValidator() {
        return validator;
    }

    public void setListener(ControllerListener listener) {
        this.listener = listener;
        // A result finished while no listener was set is handed over here. With nothing pending,
        // the listener receives null.
        notifyResult();
    }

    public void changePin(final String userName, final String password, final String currentPin, final String newPin) {
        // Uses prepareRequest, not onPinRequested, so the PIN verified earlier by this model is
        // kept.
        prepareRequest();
        new Action("ChangePinAction", getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> notifyResult();
            }

            @Override
            protected void execute(SdkContext sdk) {
                sdk.changePin(userName, password, currentPin, newPin, new CompletionListener() {
                    @Override
                    public void onComplete() {
                        logger.log("PIN changed", true);
                        changeResult.set(new Result());
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        logger.err("PIN change failed: " + e);
                        // Failures use their own Result subclass, so a listener can tell them
                        // apart by type as well as by isError.
                        changeResult.set(new Failure(e));
                        finish();
                    }
                });
            }
        }.start();
    }

    private void notifyResult() {
        if (listener != null) {
            listener.onCheckResult(changeResult.getAndSet(null));
        }
    }

    /**
     * A failed request.
     */
    public static class Failure extends Result {
        public Failure(ActivationError error) {
            super(error);
        }
    }
}
