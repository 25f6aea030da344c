package com.ib.net;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers the values kept in memory (AES with the session key) and encodes them as Base64 text.
 */
public class CipherUtils {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    /** The text ciphered with the key. */
    public static byte[] cipher(String plain, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8), key);
    }

    /** The ciphered bytes read back with the key. */
    public static String cipher(byte[] ciphered, byte[] key) {
        return new String(run(Cipher.DECRYPT_MODE, ciphered, key), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cipher failed", e);
        }
    }
}
