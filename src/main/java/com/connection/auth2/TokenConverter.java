package com.connection.auth2;

import com.connection.util.HexParser;

import java.nio.charset.StandardCharsets;

/**
 * Binds a token to its user: the envelope gets the user name's hash appended.
 */
public class TokenConverter {
    public static HexParser withSuffix(HexParser envelope, String userName) {
        byte[] env = envelope == null ? new byte[0] : envelope.toBytes();
        byte[] suffix = SessionCoding.hash(userName == null ? new byte[0] : userName.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[env.length + suffix.length];
        System.arraycopy(env, 0, out, 0, env.length);
        System.arraycopy(suffix, 0, out, env.length, suffix.length);
        return new HexParser(1, out);
    }
}
