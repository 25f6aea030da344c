/*
 * Adds MD5 to the Digest registry: install registers a factory that makes a new instance per
 * create, and hash digests one whole value into 16 bytes.
 */
package app.auth.digest;

import com.connection.auth2.Digest;

public class Md5Hasher extends Digest {
    public static void install() {
        Digest.register(new Digest.Factory() {
            @Override
            public Digest create() {
                return new Md5Hasher();
            }
        });
    }

    private HashDigest hasher = new HashDigest("MD5", 16);

    @Override
    public byte[] hash(byte[] value) {
        hasher.update(value);
        return hasher.finish();
    }
}
