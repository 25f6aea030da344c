package com.connection.auth2;

/**
 * Auth parameters of the current connection, handed to a handler's auth query.
 */
public class Context {
    private final int userType;
    private final int authTypeId;
    private final int flags;

    public Context(int userType, int authTypeId, int flags) {
        this.userType = userType;
        this.authTypeId = authTypeId;
        this.flags = flags;
    }

    public int getUserType() {
        return userType;
    }

    public int getAuthTypeId() {
        return authTypeId;
    }

    public int getFlags() {
        return flags;
    }
}
