package com.ib.ibkey.model.challenge;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * Results of the challenge screen's model. Each may be called with null when nothing is pending.
 */
public interface ChallengeListener {
    /** Passcode generated for a PIN and challenge. */
    void onChallengeResult(ChallengeResponse.Outcome result);

    /** The seamless authentication was started, ignored or failed. */
    void onStartSeamlessResult(IbKeyChallengeModel.SeamlessResult result);

    /** The seamless authentication was finished with the generated passcode. */
    void onCheckResult(IbKeyInfo.Result result);
}
