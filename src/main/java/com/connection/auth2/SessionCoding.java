package com.connection.auth2;

import java.security.MessageDigest;

/**
 * Byte coding of token material: keyed encoding, combining two keys, and the hash both use.
 */
public class SessionCoding {
    /** XOR of data with the key's hash stream. */
    public static byte[] encode(byte[] data, byte[] key) {
        byte[] stream = hash(key);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ stream[i % stream.length]);
        }
        return out;
    }

    /** Hash of both inputs, in order. */
    public static byte[] combine(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return hash(all);
    }

    static byte[] hash(byte[] data) {
        if (IncrementalDigest.isRegistered()) {
            return IncrementalDigest.create().hashBytes(data);
        }
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
