package app.net;

import com.connection.connect.LogoutRequest;

import messages.fields.FieldKeys;

/**
 * Tells the server after how many minutes of inactivity it may drop this session's socket.
 */
public class AutologoutEvent extends LogoutRequest {

    public static AutologoutEvent create(int autologoutValue) {
        AutologoutEvent e = new AutologoutEvent();
        e.add(FieldKeys.AUTOLOGOUT.create(autologoutValue));
        return e;
    }
}
