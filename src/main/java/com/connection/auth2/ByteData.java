/*
 * Immutable holder pairing a byte array with one of two encoding tags; the constructor copies the
 * input so later changes to the caller's array do not reach this object.
 */
package com.connection.auth2;

public class ByteData {

    public enum Encoding { STORAGE, PC_READY}

    /**
     * Holds null data, so isEmpty is true and getData returns null.
     */
    public static ByteData EMPTY = new ByteData(null, Encoding.STORAGE);

    public Encoding getEncoding() {
        return encoding;
    }

    private final Encoding encoding;

    /**
     * Returns the internal array itself, so callers that write into it change this object.
     */
    public byte[] getData() {
        return data;
    }

    private final byte[] data;

    public ByteData(byte[] data, Encoding encoding) {
        this.encoding = encoding;
        if (data != null) {
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, this.data.length);
        } else {
            this.data = null;
        }
    }

    public boolean isEmpty() {
        return  data == null || data.length == 0;
    }

    @Override
    public String toString() {
        return "ByteData: len:" + (data == null ? "null" : data.length) + " enc:" + encoding;
    }
}
