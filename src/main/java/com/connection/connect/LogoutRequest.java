package com.connection.connect;

import messages.BaseMessage;
import messages.MessageConstants;
import messages.fields.FieldKeys;

/**
 * The logout message: sent by the server to end the session, optionally redirecting the client to
 * another server ("host:port") once it has read the messages up to lastMessageId; sent by the
 * client to tell the server about its own logout settings.
 */
public class LogoutRequest extends BaseMessage {
    public static final long NO_ID = -1;

    public LogoutRequest() {
        super(MessageConstants.LOGOUT);
    }

    public static LogoutRequest from(BaseMessage message) {
        LogoutRequest r = new LogoutRequest();
        for (messages.Field f : message.getBlock().fields()) {
            r.add(f);
        }
        return r;
    }

    public long getLastMessageId() {
        Long id = FieldKeys.LAST_MESSAGE_ID.get(this);
        return id == null ? NO_ID : id;
    }

    public String getRedirect() {
        return FieldKeys.REDIRECT.get(this);
    }
}
