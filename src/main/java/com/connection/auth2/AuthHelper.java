package com.connection.auth2;

import com.connection.util.HexParser;

import java.nio.charset.StandardCharsets;

/**
 * Token production for the signed (fingerprint) logins: a token is the session token coded with
 * the device's pc.
 */
public class AuthHelper {
    public static boolean isLogEnabled() {
        return AuthDebug.isEnabled();
    }

    public static SessionToken sessionToken() {
        return AuthSession.getSessionToken();
    }

    public static HexParser produceToken(String pc, TokenType tokenType) {
        SessionToken st = sessionToken();
        if (st == null || st.toMessage() == null) {
            throw new IllegalStateException("No session token to produce " + tokenType + " from");
        }
        byte[] key = pc == null ? new byte[0] : pc.getBytes(StandardCharsets.UTF_8);
        return KeyUtils.createWithKey(st.toMessage().toBytes(), new HexParser(1, SessionCoding.combine(key, new byte[]{(byte) tokenType.getTypeId()})));
    }
}
