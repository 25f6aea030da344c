package AlvoVik;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

/**
 * Byte helpers of the authenticator's calculations: digests, XOR, unsigned number bytes, the RSA
 * key and block of the values sent encrypted, and the IBTK card response.
 */
final class IbtkCalculator {
    /** Length of the PKCS#1 block that a value sent encrypted is wrapped in. */
    private static final int PKCS1_BLOCK = 128;

    private IbtkCalculator() {
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] xorBytes(byte[] a, byte[] b, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /** A number's bytes without the sign byte BigInteger.toByteArray may put in front. */
    static byte[] toUnsignedBytes(byte[] bytes) {
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] out = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, out, 0, out.length);
            return out;
        }
        return bytes;
    }

    static PublicKey toPublicKey(BigInteger modulus, BigInteger exponent) throws java.security.spec.InvalidKeySpecException,
            java.security.NoSuchAlgorithmException {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    /** The value in a PKCS#1 type 2 block: 00 02, random non-zero bytes, 00, the value. */
    static byte[] addPkcs1Padding(byte[] data) {
        byte[] block = new byte[PKCS1_BLOCK];
        block[1] = 2;
        SecureRandom random = new SecureRandom();
        int end = PKCS1_BLOCK - data.length - 1;
        for (int i = 2; i < end; i++) {
            do {
                block[i] = (byte) random.nextInt(256);
            } while (block[i] == 0);
        }
        System.arraycopy(data, 0, block, end + 1, data.length);
        return block;
    }

    /** The bytes of a key stored as hex. */
    static byte[] decodeKey(String hex) {
        return toUnsignedBytes(new BigInteger(hex, 16).toByteArray());
    }

    /** The signing key derived from a stored key: its SHA-256. */
    static byte[] deriveKey(byte[] key) {
        return digest("SHA-256", key);
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The IBTK response sent for the challenge and what the user read from the card. */
    static String calculate(String challenge, String entry) {
        return new BigInteger(1, digest("SHA-1", (challenge + entry).getBytes())).toString(16).toUpperCase();
    }
}
