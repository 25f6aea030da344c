/*
 * Encrypts strings to bytes and back with AES in GCM mode under a key supplied by the caller, and
 * converts bytes to and from Base64 text. Both cipher overloads go through run. When encrypting,
 * run picks a fresh random 12-byte IV and prepends it to the output; when decrypting, it reads the
 * IV back from the first 12 bytes.
 */
package com.ib.net;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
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
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                c.init(mode, k, new GCMParameterSpec(128, iv));
                // doFinal appends the 16-byte tag, so 5 UTF-8 bytes of text become 12 IV + 5 + 16
                // = 33 bytes.
                byte[] out = c.doFinal(data);
                byte[] all = new byte[iv.length + out.length];
                System.arraycopy(iv, 0, all, 0, iv.length);
                System.arraycopy(out, 0, all, iv.length, out.length);
                return all;
            }
            c.init(mode, k, new GCMParameterSpec(128, data, 0, 12));
            return c.doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException, such as a key length that AES does not accept or a tag
            // that does not match, reaches the caller as an IllegalStateException.
            throw new IllegalStateException("cipher failed", e);
        }
    }
}
