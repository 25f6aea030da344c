/*
 * Recovery flow whose start step calls the SDK's startRecoveryCheck with the user-key setting;
 * listener handling, finishing and result delivery all come from RecoveryModelBase.
 */
package com.ib.ibkey.model;

import AlvoVik.BooleanResultListener;
import AlvoVik.SdkContext;

public class RecoveryCheckModel extends RecoveryModelBase {

    public static String KEY = createKey("URC");

    @Override
    protected String getKey() {
        return KEY;
    }

    RecoveryCheckModel(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    protected StartRecoveryAction createStartAction(String firstKey, String secondKey) {
        // The requester is the only difference from RecoveryModel, which calls startRecovery
        // instead.
        RecoveryRequester requester = new RecoveryRequester() {
            @Override
            public void request(SdkContext sdk, String first, String second, BooleanResultListener l) {
                sdk.startRecoveryCheck(isUserKeyEnabled(), first, second, l);
            }
        };
        return new StartRecoveryAction(getSdkContext(), requester, firstKey, secondKey);
    }
}
