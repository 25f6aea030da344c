package com.ib.ibkey.model.recovery;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * Results of a recovery model. Each may be called with null when nothing is pending.
 */
public interface RecoveryListener {
    void onStartResult(IbKeyInfo.Result result);

    void onFinishResult(IbKeyInfo.Result result);
}
