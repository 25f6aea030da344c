package login;

/**
 * Told when the session was re-established.
 */
public interface ReconnectListener {
    void onReconnect(boolean forceNav, boolean uiOnly);
}
