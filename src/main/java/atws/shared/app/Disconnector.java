package atws.shared.app;

import app.control.Control;
import app.control.DisconnectReason;
import com.connection.errors.ConnectionError;

/**
 * Ends the server connection for a reason (its session too, when not restorable), then records it.
 */
public class Disconnector {

    public static void disconnect(DisconnectReason reason) {
        disconnect(reason, false, null);
    }

    public static void disconnect(DisconnectReason reason, boolean interrupted, ConnectionError error) {
        Control.getInstance().disconnect(String.valueOf(reason), interrupted);
        DisconnectTracker.onDisconnect(reason, interrupted, error);
    }
}
