package com.connection.auth2;

import com.ib.auth.UserToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The tokens a login may authenticate with instead of a password. TST tokens are locked until the
 * user confirms with fingerprint or PIN; other (PST) tokens are fallbacks usable at once.
 */
public class AuthHandler {
    private final List<SessionToken> tokens = new ArrayList<>();
    private boolean unlocked;
    private UserToken userToken;

    public AuthHandler() {
    }

    public AuthHandler(SessionToken token) {
        if (token != null) {
            tokens.add(token);
        }
    }

    /** The remembered token of the device, still locked; empty when none. */
    public static AuthHandler stored() {
        return new AuthHandler(TokenStore.getInstance().rememberedToken());
    }

    public boolean isEmpty() {
        return tokens.isEmpty();
    }

    public void add(SessionToken token) {
        tokens.add(token);
    }

    public List<SessionToken> tokens() {
        return tokens;
    }

    /** The handler's TST tokens, which need fingerprint or PIN. */
    public AuthHandler fingerprintProcessors() {
        AuthHandler h = new AuthHandler();
        for (SessionToken t : tokens) {
            if (t.getType().isTst()) {
                h.add(t);
            }
        }
        h.userToken = userToken;
        return h;
    }

    /** A copy that the user has unlocked. */
    public AuthHandler unlocked() {
        AuthHandler h = new AuthHandler();
        h.tokens.addAll(tokens);
        h.unlocked = true;
        h.userToken = userToken;
        return h;
    }

    public boolean needsUnlock() {
        if (unlocked) {
            return false;
        }
        for (SessionToken t : tokens) {
            if (t.getType().isTst()) {
                return true;
            }
        }
        return false;
    }

    /** The token to send: an unlocked one, else a fallback. */
    public SessionToken token() {
        for (SessionToken t : tokens) {
            if (unlocked || !t.getType().isTst()) {
                return t;
            }
        }
        return null;
    }

    public UserToken getUserToken() {
        return userToken;
    }

    public void setUserToken(UserToken userToken) {
        this.userToken = userToken;
    }

    @Override
    public String toString() {
        return "AuthHandler[tokens=" + tokens.size() + (unlocked ? ", unlocked" : "") + "]";
    }
}
