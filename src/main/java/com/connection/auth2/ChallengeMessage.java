package com.connection.auth2;

import java.util.List;

/**
 * Server's password challenge (frame 1691): a random payload of at least 16 bytes and a nonce that
 * the answer echoes.
 */
public class ChallengeMessage {
    private byte[] payload;
    private byte[] nonce;

    /** Parses a whole frame that starts at offset. */
    public boolean parse(int length, byte[] msg, int offset) {
        if (length - offset < Frame.HEADER) {
            return false;
        }
        List<byte[]> values = TlvBuilder.parse(java.util.Arrays.copyOfRange(msg, offset, length), Frame.HEADER);
        if (values.size() < 2 || values.get(0).length < 16) {
            return false;
        }
        payload = values.get(0);
        nonce = values.get(1);
        return true;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getNonce() {
        return nonce;
    }
}
