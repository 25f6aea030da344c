package com.connection.auth2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and reads the value lists carried in login frames: each value is an int length followed
 * by its bytes.
 */
public class TlvBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static TlvBuilder create() {
        return new TlvBuilder();
    }

    public TlvBuilder append(byte[] value) {
        byte[] v = value == null ? new byte[0] : value;
        out.write(ByteBuffer.allocate(4).putInt(v.length).array(), 0, 4);
        out.write(v, 0, v.length);
        return this;
    }

    public TlvBuilder append(String value) {
        return append(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] build() {
        return out.toByteArray();
    }

    /** Values from offset to the end of data; a truncated value ends the list. */
    public static List<byte[]> parse(byte[] data, int offset) {
        List<byte[]> values = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.position(Math.min(offset, data.length));
        while (buf.remaining() >= 4) {
            int len = buf.getInt();
            if (len < 0 || len > buf.remaining()) {
                break;
            }
            byte[] v = new byte[len];
            buf.get(v);
            values.add(v);
        }
        return values;
    }

    public static String string(List<byte[]> values, int index) {
        return index < values.size() ? new String(values.get(index), StandardCharsets.UTF_8) : null;
    }
}
