/*
 * Defines a closed set of disconnect reasons, each a shared constant pairing a numeric code with a
 * name held by CodedReason. Callers compare against these constants, and toString returns the name
 * for logging.
 */
package app.control;

import com.connection.common.CodedReason;

public class DisconnectReason extends CodedReason {
    /**
     * Codes run from 1 to 15 with no gaps or repeats across these constants.
     */
    public static final DisconnectReason REGULAR = new DisconnectReason(1, "regular");
    public static final DisconnectReason AUTO_LOGOUT = new DisconnectReason(2, "auto_logout");
    public static final DisconnectReason AUTH_ERROR = new DisconnectReason(3, "auth_error");
    public static final DisconnectReason ERROR = new DisconnectReason(4, "error");
    public static final DisconnectReason COMPETITION_CANCEL = new DisconnectReason(5, "competition_cancell");
    public static final DisconnectReason MESSAGE_TIMEOUT = new DisconnectReason(6, "message_timeout");
    public static final DisconnectReason INTERRUPTED = new DisconnectReason(7, "interrupted");
    public static final DisconnectReason SSL_SWITCH = new DisconnectReason(8, "ssl_switch");
    public static final DisconnectReason PDF_NOT_ALLOWED = new DisconnectReason(9, "pdf_not_allowed");
    public static final DisconnectReason NONE = new DisconnectReason(10, "");
    public static final DisconnectReason RECONNECT = new DisconnectReason(11, "reconnect");
    public static final DisconnectReason INFO_DIALOG = new DisconnectReason(12, "info_dialog");
    public static final DisconnectReason LOGOUT = new DisconnectReason(13, "logout");
    public static final DisconnectReason LOGIN_ERROR = new DisconnectReason(14, "login_error");
    public static final DisconnectReason USER_CANCEL = new DisconnectReason(15, "user_cancel");

    /**
     * Private, so these fifteen constants are the only DisconnectReason instances.
     */
    private DisconnectReason(int id, String reason) {
        super(id, reason);
    }

    @Override
    public String toString() {
        // The name is returned rather than the code, so string concatenation in log lines shows
        // the readable reason.
        return this.getName();
    }
}
