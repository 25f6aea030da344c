package com.ib.ibkey.model.listener;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * Result of a model's request; null when nothing is pending.
 */
public interface ControllerListener {
    void onCheckResult(IbKeyInfo.Result result);
}
