/*
 * Reacts to a logout request by passing its redirect and last message id to the fix-message timer
 * in Control. Status updates are ignored.
 */
package app.net;

import utils.AppLog;

import com.connection.connect.Connection;
import com.connection.connect.LogoutRequest;
import com.connection.connect.MessageListener;
import app.control.Control;

public class MessageHandler extends MessageListener {
    public MessageHandler(String name, Connection connection) {
        super(name, connection);
    }

    @Override
    public void onMessage(LogoutRequest params) {
        long lastMessageId = params.getLastMessageId();
        String redirect = params.getRedirect();
        if (AppLog.isNotEmpty(redirect) && !AppLog.isUnset(lastMessageId)) {
            // The timer starts only when the redirect passes the AppLog non-empty check, the id
            // passes the unset check, and the id is not -1.
            if (lastMessageId != -1) {
                Control.getInstance().startFixmessageTimer(redirect, lastMessageId);
            }
        }
    }

    @Override
    public void onStatus(String status) {
        return;
    }
}
