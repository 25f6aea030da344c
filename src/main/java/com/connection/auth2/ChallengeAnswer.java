/*
 * Encodes and decodes the client's answer to a password challenge as a two-entry TLV list, answer
 * then nonce.
 */
package com.connection.auth2;

import java.util.List;

/**
 * Client's answer to a ChallengeMessage (data of frame 1692): the hashed answer and the echoed
 * nonce.
 */
public class ChallengeAnswer {
    private final byte[] answer;
    private final byte[] nonce;

    public ChallengeAnswer(byte[] answer, byte[] nonce) {
        this.answer = answer;
        this.nonce = nonce;
    }

    public byte[] getAnswer() {
        return answer;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] toBytes() {
        return TlvBuilder.create().append(answer).append(nonce).build();
    }

    public static ChallengeAnswer parse(byte[] data) {
        List<byte[]> values = TlvBuilder.parse(data, 0);
        // Fewer than two entries gives null; any extra entries are ignored.
        return values.size() < 2 ? null : new ChallengeAnswer(values.get(0), values.get(1));
    }
}
