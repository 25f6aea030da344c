package com.ib.ibkey.model;

import AlvoVik.ActivationError;
import AlvoVik.BooleanResultListener;
import AlvoVik.SdkContext;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Model of the authenticator's debug screen: a test notification from the server and the removal
 * of the authenticator from this device.
 */
public class IbKeyManager extends IbKeyInfo {
    public static final String ID_PREFIX = createKey("DBG");

    public interface Listener {
        void onCheckResult(Result result);
    }

    private final AtomicReference<Result> pushResult = new AtomicReference<>();
    private Listener listener;

    IbKeyManager(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    protected String getKey() {
        return ID_PREFIX;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onCheckResult(pushResult.getAndSet(null));
        }
    }

    /**
     * Asks the server, authorized with the PIN, to send a test notification to this device.
     */
    public void onPushRequested(final String pin) {
        onPinRequested();
        new Action("RequestPushAction", getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> {
                    if (listener != null) {
                        listener.onCheckResult(pushResult.getAndSet(null));
                    }
                };
            }

            @Override
            protected void execute(SdkContext sdk) {
                sdk.sendPushTest(pin, new BooleanResultListener() {
                    @Override
                    public void onResult(boolean sent) {
                        pushResult.set(sent ? new Result() : new Result(ActivationError.SERVER_ERROR));
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        pushResult.set(new Result(e));
                        finish();
                    }
                });
            }
        }.start();
    }

    /** Removes the authenticator and its settings from this device. */
    public void reset() {
        getSdkContext().reset();
        ModelProvider.activateAndReport();
    }
}
