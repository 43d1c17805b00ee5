/*
 * Writes shorts, ints, and nullable Long, Float and String values in a byte order fixed at
 * construction. Nullable values carry a presence byte before them, so a reader checks that byte
 * before reading the value. Nothing is buffered here.
 */
package ru.pellatec.tiny.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes straight through to the wrapped stream in the given byte order. The boxed values may be
 * null: each is written as a byte, 0 for null, or 1 followed by the value.
 */
public class DataOutputStream {

    private java.io.DataOutputStream out;

    private boolean littleEndian;

    public DataOutputStream(OutputStream out, boolean littleEndian) {
        this.out = new java.io.DataOutputStream(out);
        this.littleEndian = littleEndian;
    }

    /**
     * Writes made directly on the returned stream skip both the byte swapping and the presence
     * bytes.
     */
    public java.io.DataOutputStream getOutStream() {
        return out;
    }

    public void writeShort(short value) throws IOException {
        // java.io writes big-endian, so the value is swapped beforehand when little-endian output
        // is wanted.
        out.writeShort(littleEndian ? Short.reverseBytes(value) : value);
    }

    public void writeInt(int value) throws IOException {
        out.writeInt(littleEndian ? Integer.reverseBytes(value) : value);
    }

    public void writeLong(Long value) throws IOException {
        if (writePresence(value))
            out.writeLong(littleEndian ? Long.reverseBytes(value) : value);
    }

    public void writeFloat(Float value) throws IOException {
        if (writePresence(value))
            writeInt(Float.floatToIntBits(value));
    }

    public void writeUTF(String value) throws IOException {
        if (writePresence(value))
            out.writeUTF(value);
    }

    private boolean writePresence(Object value) throws IOException {
        // The presence byte is a single byte, so byte order does not affect it.
        out.writeByte(value == null ? 0 : 1);
        return value != null;
    }

    public void close() throws IOException {
        out.close();
    }
}
