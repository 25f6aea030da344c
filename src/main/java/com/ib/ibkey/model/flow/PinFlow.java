package com.ib.ibkey.model.flow;

import AlvoVik.ActivationError;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * The PIN step of an authenticator flow: the screen asks for the PIN and hands on what the user
 * gave.
 */
public interface PinFlow {
    void onPinResult(PinResponse result);

    /**
     * The PIN the user entered, or why there is none.
     */
    class PinResponse extends IbKeyInfo.Result {
        private final String pin;

        public PinResponse(String pin) {
            this.pin = pin;
        }

        public PinResponse(ActivationError error) {
            super(error);
            pin = null;
        }

        public String getPin() {
            return pin;
        }
    }
}
