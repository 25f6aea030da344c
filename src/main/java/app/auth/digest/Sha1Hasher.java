/*
 * Adds SHA-1 to the IncrementalDigest registry through a factory that makes a new instance per
 * create call. Bytes from update and updateByte accumulate in one 20-byte HashDigest until finish
 * returns the hash and resets it.
 */
package app.auth.digest;

import com.connection.auth2.IncrementalDigest;

public class Sha1Hasher extends IncrementalDigest {
    public static void install() {
        IncrementalDigest.register(new IncrementalDigest.Factory() {
            @Override
            public IncrementalDigest create() {
                return new Sha1Hasher();
            }
        });
    }

    private final HashDigest hasher = new HashDigest("SHA-1", 20);

    @Override
    public void update(byte[] value) {
        hasher.update(value);
    }

    @Override
    public void updateByte(byte b) {
        hasher.update(new byte[]{b});
    }

    @Override
    public byte[] finish() {
        return hasher.finish();
    }

    @Override
    public byte[] hashBytes(byte[] value) {
        // Any bytes fed earlier and not yet finished are hashed together with this value.
        hasher.update(value);
        return hasher.finish();
    }
}
