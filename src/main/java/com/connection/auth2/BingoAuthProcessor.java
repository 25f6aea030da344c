package com.connection.auth2;

/**
 * Grid card challenge: the challenge is an image of the requested card positions.
 */
public class BingoAuthProcessor extends AuthProcessor {
    private final byte[] challenge;

    public BingoAuthProcessor(AuthSession session, byte[] challenge) {
        super(session, "Grid", null);
        this.challenge = challenge;
    }

    public byte[] getChallenge() {
        return challenge;
    }
}
