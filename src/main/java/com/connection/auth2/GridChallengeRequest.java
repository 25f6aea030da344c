package com.connection.auth2;

/**
 * Grid card challenge of a login (type 1).
 */
public class GridChallengeRequest extends BingoAuthProcessor {
    public GridChallengeRequest(AuthSession session, byte[] challenge) {
        super(session, challenge);
    }
}
