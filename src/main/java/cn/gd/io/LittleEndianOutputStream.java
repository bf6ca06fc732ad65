package cn.gd.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers in little-endian (Intel) byte order, the lowest byte first,
 * and text or bytes into fixed-width fields, as the event files, the EDAS
 * frames and the messages of the server hold them.
 */
public class LittleEndianOutputStream extends FilterOutputStream {

    public LittleEndianOutputStream(OutputStream out) {
        super(out);
    }

    public void writeByte(int v) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, so the shifted values need no mask.
        out.write(v);
    }

    public void writeShort(int v) throws IOException {
        out.write(v);
        out.write(v >>> 8);
    }

    public void writeInt(int v) throws IOException {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    public void writeLong(long v) throws IOException {
        writeInt((int) v);
        writeInt((int) (v >>> 32));
    }

    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    /**
     * Writes the string's bytes (default charset) into a field of len bytes,
     * as a C char array: cut to len bytes, or filled up with zero bytes.
     */
    public void writeBytes(String s, int len) throws IOException {
        // With the default charset, the byte count can differ from s.length() for non-ASCII text.
        writeBytes(s.getBytes(), len);
    }

    /**
     * Writes b into a field of len bytes: cut to len bytes, or filled up
     * with zero bytes.
     */
    public void writeBytes(byte[] b, int len) throws IOException {
        // A longer array is cut with no zero terminator: "ABC" in a 2-byte field writes "AB".
        int n = Math.min(b.length, len);
        out.write(b, 0, n);
        for (int i = n; i < len; i++) {
            out.write(0);
        }
    }
}
