/*
 * Wraps a JDK MessageDigest, chosen by algorithm name, with a fixed output length and rethrows any
 * checked exception unchecked through Lombok.sneakyThrow; callers feed bytes with update and read
 * the hash with finish.
 */
package app.auth.digest;

import java.security.MessageDigest;

import lombok.Lombok;

class HashDigest {

    private final MessageDigest digest;
    private final int digestLength;

    public HashDigest(String words, int digestLength) {
        try {
            this.digestLength = digestLength;
            digest = MessageDigest.getInstance(words);
        } catch (Throwable error) {
            throw Lombok.sneakyThrow(error);
        }
    }

    public void update(byte[] bytes) {
        digest.update(bytes, 0, bytes.length);
    }

    public byte[] finish() {
        try {
            byte[] result = new byte[digestLength];
            // Writes exactly digestLength bytes and resets the digest for reuse; a length below
            // the algorithm's output makes MessageDigest throw DigestException.
            digest.digest(result, 0, result.length);
            return result;
        } catch (Throwable error) {
            throw Lombok.sneakyThrow(error);
        }
    }
}
