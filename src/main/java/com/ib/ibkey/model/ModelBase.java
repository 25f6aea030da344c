package com.ib.ibkey.model;

/**
 * Base of the recovery models: starts and finishes a recovery and reports both results to one
 * listener.
 */
public abstract class ModelBase<L> extends IbKeyInfo {
    protected ModelBase(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    public abstract void startRecovery(String firstArg, String secondArg);

    public abstract void finishRecovery(String first, String second);

    public abstract void setRecoveryListener(L listener);
}
