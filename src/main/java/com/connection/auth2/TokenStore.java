package com.connection.auth2;

import android.content.Context;
import android.content.SharedPreferences;

import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings;
import com.connection.util.HexParser;
import credentials.CipherKeys;
import utils.AppLog;

/**
 * Keeps token bytes: in memory for the session tokens, and in the app's preferences for the
 * remembered ("remember me") token, kept encrypted, which needs the user's fingerprint or PIN to be used.
 */
public class TokenStore {
    private static final String PREFS = "auth_tokens";
    private static final String KEY_TOKEN = "remembered.token";
    private static final String KEY_CONTACT_TOKEN = "contact.token";
    private static final TokenStore INSTANCE = new TokenStore();

    public static TokenStore getInstance() {
        return INSTANCE;
    }

    /** In-memory tokens are kept as they are; a token to be saved (NONE) is coded with the app's key. */
    public AppFormats store(byte[] data, TokenType type) {
        return type == TokenType.NONE ? AppFormats.fromFallbackEncrypted(SessionCoding.encode(data, CipherKeys.getDefaultKey()))
                : new AppFormats(data);
    }

    /** The plain bytes of a token made by store(). */
    public AppFormats resolve(AppFormats token, TokenType type) {
        return type == TokenType.NONE && token.isFallbackEncrypted()
                ? AppFormats.fromBytes(SessionCoding.encode(token.getBytes(), CipherKeys.getDefaultKey())) : token;
    }

    /** Token of the current session, or null. */
    public static SessionToken current() {
        return AuthSession.getSessionToken();
    }

    public static boolean hasToken() {
        return current() != null || INSTANCE.hasValidToken();
    }

    public boolean hasValidToken() {
        return rememberedToken() != null;
    }

    public boolean isValid() {
        return hasValidToken();
    }

    public void remember(String user, SessionToken token) {
        SharedPreferences p = prefs();
        if (p != null && token != null && token.toMessage() != null) {
            PersistentSettings.instance.setSavedUsername(user);
            p.edit().putString(KEY_TOKEN, atws.security.Crypto.encrypt(token.toMessage().toString(16))).apply();
            AppLog.log("TokenStore: token remembered for " + SessionToken.maskToken(token.toMessage()), true);
        }
    }

    /** Keeps, encrypted, the token the user confirmed with the authenticator's PIN (contact-us identification). */
    public void saveToken(String token) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putString(KEY_CONTACT_TOKEN, atws.security.Crypto.encrypt(token)).apply();
        }
    }

    public void forget() {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().remove(KEY_TOKEN).apply();
        }
    }

    /** The user whose token is remembered (the login screen's saved user name). */
    public String rememberedUser() {
        return PersistentSettings.instance.getSavedUsername();
    }

    /** The remembered token, locked (TST), or null. */
    public SessionToken rememberedToken() {
        SharedPreferences p = prefs();
        String hex = p != null ? atws.security.Crypto.decrypt(p.getString(KEY_TOKEN, null)) : null;
        return hex == null || hex.isEmpty() ? null : SessionToken.create(new HexParser(hex, 16), TokenType.TST_TOKEN, 0);
    }

    private static SharedPreferences prefs() {
        try {
            return AppHolder.instance().getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (Exception e) {
            AppLog.err("TokenStore: no preferences", e);
            return null;
        }
    }
}
