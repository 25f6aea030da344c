package com.connection.auth2;

/**
 * One-shot hash used by the login challenge answer. The app registers its implementation
 * (app.auth.digest.Md5Hasher) before the first login.
 */
public abstract class Digest {
    public interface Factory {
        Digest create();
    }

    private static Factory s_factory;

    public static void register(Factory factory) {
        s_factory = factory;
    }

    public static boolean isRegistered() {
        return s_factory != null;
    }

    public static Digest create() {
        if (s_factory == null) {
            throw new IllegalStateException("Digest: no implementation registered");
        }
        return s_factory.create();
    }

    public abstract byte[] hash(byte[] value);
}
