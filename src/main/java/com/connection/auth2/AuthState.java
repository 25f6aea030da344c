package com.connection.auth2;

/**
 * Whether a login is in progress.
 */
public class AuthState {
    public interface Listener {
        void onAuthStateChanged(boolean inProgress);
    }
}
