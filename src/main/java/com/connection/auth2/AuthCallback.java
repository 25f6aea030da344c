package com.connection.auth2;

import com.connection.connect.ConnectionSettings;

/**
 * Receives the tokens the user unlocked when a session has to be restored with a token.
 */
public interface AuthCallback {
    void onTokenResult(AuthHandler auth);

    ConnectionSettings getConnectionSettings();
}
