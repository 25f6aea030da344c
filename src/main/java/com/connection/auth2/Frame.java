package com.connection.auth2;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One login frame on the wire: int class id, int data length, then the data (big-endian).
 */
public class Frame {
    public static final int AUTH_QUERY = 1690;
    public static final int CHALLENGE = 1691;
    public static final int CHALLENGE_ANSWER = 1692;
    public static final int SECURE_SWITCH = 1693;
    public static final int SECOND_FACTOR = 1694;
    public static final int SECOND_FACTOR_ANSWER = 1695;
    public static final int AUTH_RESULT = 1696;

    public static final int HEADER = 8;
    private static final int MAX_LENGTH = 1 << 20;

    private final int classId;
    private final byte[] data;

    public Frame(int classId, byte[] data) {
        this.classId = classId;
        this.data = data == null ? new byte[0] : data;
    }

    public int classId() {
        return classId;
    }

    public byte[] data() {
        return data;
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(HEADER + data.length).putInt(classId).putInt(data.length).put(data).array();
    }

    /** Class id of a whole frame, or -1 when the bytes are too short. */
    public static int classIdOf(byte[] msg) {
        return msg == null || msg.length < HEADER ? -1 : ByteBuffer.wrap(msg).getInt();
    }

    /** Data part of a whole frame. */
    public static byte[] dataOf(byte[] msg) {
        byte[] out = new byte[Math.max(0, msg.length - HEADER)];
        System.arraycopy(msg, HEADER, out, 0, out.length);
        return out;
    }

    /** Reads one whole frame (header included). */
    public static byte[] read(DataInputStream in) throws IOException {
        int classId = in.readInt();
        int length = in.readInt();
        if (length < 0 || length > MAX_LENGTH) {
            throw new IOException("Bad frame length " + length + " for class " + classId);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return new Frame(classId, data).toBytes();
    }
}
