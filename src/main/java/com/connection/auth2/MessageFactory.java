package com.connection.auth2;

/**
 * Wraps a received farm frame into the message that processes it.
 */
public class MessageFactory {
    public XyzMessage create(byte[] msg) {
        return new XyzMessage(Frame.classIdOf(msg), Frame.dataOf(msg));
    }
}
