/*
 * Recovery flow whose start step calls the SDK's startRecovery with the user-key setting;
 * everything else, including finishRecovery and listener replay, comes from RecoveryModelBase.
 */
package com.ib.ibkey.model;

import AlvoVik.BooleanResultListener;
import AlvoVik.SdkContext;

public class RecoveryModel extends RecoveryModelBase {

    public static String KEY = createKey("RC");

    @Override
    protected String getKey() {
        return KEY;
    }

    RecoveryModel(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    protected StartRecoveryAction createStartAction(String firstKey, String secondKey) {
        // Plugs this flow's SDK call into the shared StartRecoveryAction, which decrypts both
        // values before calling it.
        RecoveryRequester requester = new RecoveryRequester() {
            @Override
            public void request(SdkContext sdk, String first, String second, BooleanResultListener l) {
                sdk.startRecovery(isUserKeyEnabled(), first, second, l);
            }
        };
        return new StartRecoveryAction(getSdkContext(), requester, firstKey, secondKey);
    }
}
