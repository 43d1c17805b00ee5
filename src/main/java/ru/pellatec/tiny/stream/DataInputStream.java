/*
 * Wraps java.io.DataInputStream to read ints, longs and doubles in either byte order. The choice
 * is made once at construction, and all reads go through one buffered stream.
 */
package ru.pellatec.tiny.stream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bare values in the given byte order; the Qt program writes its files little-endian.
 */
public class DataInputStream {

    private java.io.DataInputStream in;

    private boolean littleEndian;

    public DataInputStream(InputStream in, boolean littleEndian) {
        // Buffering spares the file a system call for every small read.
        this.in = new java.io.DataInputStream(new BufferedInputStream(in));
        this.littleEndian = littleEndian;
    }

    public int rawReadInt() throws IOException {
        int value = in.readInt();
        // java.io always reads big-endian, so for little-endian input the bytes are swapped
        // afterwards; example: bytes 01 00 00 00 read as 0x01000000 and become 1.
        return littleEndian ? Integer.reverseBytes(value) : value;
    }

    public long rawReadLong() throws IOException {
        long value = in.readLong();
        return littleEndian ? Long.reverseBytes(value) : value;
    }

    public double rawReadDouble() throws IOException {
        // The double's bits come through rawReadLong, so the same byte order applies.
        return Double.longBitsToDouble(rawReadLong());
    }

    /**
     * Bytes are copied as they are, with no reordering, and an early end of the stream raises
     * EOFException.
     */
    public void readFully(byte[] bytes) throws IOException {
        in.readFully(bytes);
    }

    public void close() throws IOException {
        in.close();
    }
}
