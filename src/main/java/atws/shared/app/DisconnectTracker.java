package atws.shared.app;

import utils.AppLog;

import app.control.Control;
import app.control.DisconnectReason;
import com.connection.auth2.LoginTransport;
import com.connection.errors.ConnectionError;

/**
 * Remembers why the last disconnect happened (reason, error, whether it interrupted a login), for the screens and
 * the logs, and ends the server connection when it is still open (restorable when it interrupted a login).
 */
public class DisconnectTracker {

    private static volatile DisconnectReason s_lastReason;
    private static volatile ConnectionError s_lastError;
    private static volatile boolean s_interrupted;

    public static void onDisconnect(DisconnectReason reason) {
        onDisconnect(reason, false, null, null);
    }

    public static void onDisconnect(DisconnectReason reason, boolean interrupted, ConnectionError error) {
        onDisconnect(reason, interrupted, error, null);
    }

    public static void onDisconnect(DisconnectReason reason, boolean interrupted, ConnectionError error, LoginTransport transport) {
        s_lastReason = reason;
        s_lastError = error;
        s_interrupted = interrupted;
        AppLog.log("Disconnect: reason=" + reason + ", interrupted=" + interrupted + ", error=" + error
                + (transport != null ? ", transport=" + transport : ""), true);
        Control control = Control.getInstance();
        if (control != null && control.isConnected()) {
            control.disconnect(String.valueOf(reason), interrupted);
        }
    }

    public static DisconnectReason lastReason() {
        return s_lastReason;
    }

}
