package com.connection.auth2;

import java.util.List;

/**
 * A farm authentication message other than challenge and secure switch. Processing an auth result
 * settles the session; the reply payload, if any, goes back to the farm.
 */
public class XyzMessage {
    private final int classId;
    private final byte[] data;
    private byte[] payload;

    public XyzMessage(int classId, byte[] data) {
        this.classId = classId;
        this.data = data;
    }

    public int classId() {
        return classId;
    }

    /** The whole reply frame, or null when nothing is sent back. */
    public byte[] getPayload() {
        return payload;
    }

    public void process(Session session, Session.Callback callback) {
        if (classId == Frame.AUTH_RESULT) {
            List<byte[]> values = TlvBuilder.parse(data, 0);
            boolean ok = "ok".equals(TlvBuilder.string(values, 0));
            if (ok) {
                session.setConnected(true);
                callback.onVerified();
            } else {
                session.close();
                callback.onError(TlvBuilder.string(values, 3));
            }
            callback.onMessage(null);
        } else if (classId == Frame.AUTH_QUERY) {
            // the farm asks for the auth parameters again
            payload = new Frame(Frame.AUTH_QUERY, TlvBuilder.create()
                    .append(String.valueOf(session.version())).append(String.valueOf(session.mode()))
                    .append(String.valueOf(session.flags())).append(String.valueOf(session.authType()))
                    .append(session.token() != null && session.token().toMessage() != null ? session.token().toMessage().toBytes() : (byte[]) null)
                    .build()).toBytes();
            callback.onRetry();
            callback.onMessage(this);
        } else {
            callback.onProtocolError(new Session.ProtocolError(classId, "unexpected farm auth message"));
        }
    }
}
