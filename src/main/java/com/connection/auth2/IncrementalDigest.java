package com.connection.auth2;

/**
 * Hash fed piece by piece (the app registers app.auth.digest.Sha1Hasher). Used to bind tokens to a
 * user name.
 */
public abstract class IncrementalDigest {
    public interface Factory {
        IncrementalDigest create();
    }

    private static Factory s_factory;

    public static void register(Factory factory) {
        s_factory = factory;
    }

    public static boolean isRegistered() {
        return s_factory != null;
    }

    public static IncrementalDigest create() {
        if (s_factory == null) {
            throw new IllegalStateException("IncrementalDigest: no implementation registered");
        }
        return s_factory.create();
    }

    public abstract void update(byte[] value);

    public abstract void updateByte(byte b);

    public abstract byte[] finish();

    public abstract byte[] hashBytes(byte[] value);
}
