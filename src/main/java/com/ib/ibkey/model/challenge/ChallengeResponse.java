package com.ib.ibkey.model.challenge;

import AlvoVik.ActivationError;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * The authenticator's response to a challenge.
 */
public class ChallengeResponse {
    /**
     * A generated passcode, or the error that prevented it.
     */
    public static class Outcome extends IbKeyInfo.Result {
        private final String passcode;

        public Outcome(String passcode) {
            this.passcode = passcode;
        }

        public Outcome(ActivationError error) {
            super(error);
            passcode = null;
        }

        public String getPasscode() {
            return passcode;
        }
    }
}
