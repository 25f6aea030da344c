/*
 * Carries the challenge string, the key verifier and the token subtype for the authenticator-app
 * step. The device list goes to AuthProcessor under the fixed name "Sdsa", and getTokens() reads
 * it back through the superclass's secondFactorDevices().
 */
package com.connection.auth2;

import com.ib.auth.SecondFactorDevice;

import java.util.List;

/**
 * Challenge answered by the authenticator app: a challenge string and the verifier of the user's
 * key.
 */
public class SdsaAuthProcessor extends AuthProcessor {
    private final String challenge;
    private final String verifier;
    private final int tokenSubtype;

    public SdsaAuthProcessor(AuthSession session, String challenge, String verifier, int tokenSubtype, List<SecondFactorDevice> devices) {
        super(session, "Sdsa", devices);
        this.challenge = challenge;
        this.verifier = verifier;
        this.tokenSubtype = tokenSubtype;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getVerifier() {
        return verifier;
    }

    public int getTokenSubtype() {
        return tokenSubtype;
    }

    /**
     * Returns the superclass's device list under a token name, for callers that treat the devices
     * as tokens.
     */
    public List<SecondFactorDevice> getTokens() {
        return secondFactorDevices();
    }
}
