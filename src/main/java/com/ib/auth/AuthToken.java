package com.ib.auth;

/**
 * An authentication token (device) of the user that the authenticator can be bound to.
 */
public class AuthToken extends SecondFactorType {
    private static final long serialVersionUID = 1L;

    public AuthToken(String id, String displayName) {
        super(id, displayName);
    }
}
