package com.ib.ibkey.model.flow;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * The PIN step of an authenticator flow: the screen asks for the PIN and hands on what the user
 * gave.
 */
public interface PinFlow {
    void onPinResult(PinResponse result);

    /**
     * The PIN the user entered.
     */
    class PinResponse extends IbKeyInfo.Result {
        private final String pin;

        public PinResponse(String pin) {
            this.pin = pin;
        }

        public String getPin() {
            return pin;
        }
    }
}
