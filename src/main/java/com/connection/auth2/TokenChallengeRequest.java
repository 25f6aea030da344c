/*
 * Token challenge for login type 4: an SdsaAuthProcessor whose verifier() and tokenSubType() only
 * forward to the inherited getters, so both name pairs return the same values.
 */
package com.connection.auth2;

import com.ib.auth.SecondFactorDevice;

import java.util.List;

/**
 * Token challenge of a user (login type 4).
 */
public class TokenChallengeRequest extends SdsaAuthProcessor {
    public TokenChallengeRequest(AuthSession session, String challenge, String verifier, int tokenSubtype, List<SecondFactorDevice> devices) {
        super(session, challenge, verifier, tokenSubtype, devices);
    }

    public String verifier() {
        return getVerifier();
    }

    public int tokenSubType() {
        return getTokenSubtype();
    }
}
