package com.ib.auth;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * The second-factor token last used by a user, saved so the next login can preselect it. Stored as
 * Base64 of the value coded with a key.
 */
public class UserToken implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final UserToken EMPTY = new UserToken("");

    private final String value;

    public UserToken(String value) {
        this.value = value == null ? "" : value;
    }

    public String getValue() {
        return value;
    }

    /** Decodes a stored token; the empty token when nothing is stored. */
    public static UserToken parse(String stored, byte[] key) throws Exception {
        if (stored == null || stored.isEmpty()) {
            return EMPTY;
        }
        byte[] data = java.util.Base64.getDecoder().decode(stored);
        return new UserToken(new String(xor(data, key), StandardCharsets.UTF_8));
    }

    /** The stored form that parse() reads back. */
    public String encode(byte[] key) {
        return java.util.Base64.getEncoder().encodeToString(xor(value.getBytes(StandardCharsets.UTF_8), key));
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ (key == null || key.length == 0 ? 0 : key[i % key.length]));
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserToken && value.equals(((UserToken) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "UserToken[" + (value.length() > 2 ? value.substring(0, 2) + "..." : value) + "]";
    }
}
