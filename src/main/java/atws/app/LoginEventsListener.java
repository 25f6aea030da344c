package atws.app;

import com.connection.connect.ConnectionEvent;

/**
 * Registered with the server channel (Control.register): hands the connection's events to the login subscription.
 */
public class LoginEventsListener {

    public void onConnectionEvent(ConnectionEvent event) {
        LoginSubscription s = AppInstance.instance().getLoginSubscription();
        if (s != null) {
            s.onConnectionEvent(event);
        }
    }
}
