package com.connection.auth2;

/**
 * Password side of the login challenge: encrypt() is the registered Digest, so the answer to a
 * challenge is hash(hash(password) xor payload).
 */
public class CryptoHelper {
    private static final CryptoHelper INSTANCE = new CryptoHelper();

    public static CryptoHelper getInstance() {
        return INSTANCE;
    }

    public byte[] encrypt(byte[] data) {
        return Digest.create().hash(data);
    }

    /** The 16-byte answer to a challenge payload for the given password. */
    public byte[] answer(byte[] payload, String password) {
        byte[] out = encrypt(password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] mixed = new byte[16];
        for (int i = 0; i < 16; i++) {
            mixed[i] = (byte) (payload[i] ^ out[i]);
        }
        return encrypt(mixed);
    }
}
