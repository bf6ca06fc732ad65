package cn.gd.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInput that reads its numbers in little-endian (Intel) byte order,
 * as the event files, the EDAS frames and the messages of the server
 * hold them: the lowest byte first.
 */
public class LittleEndianInputStream extends FilterInputStream implements DataInput {

    public LittleEndianInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads one byte as 0..255; the end of the stream throws EOFException.
     */
    private int next() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            // read may return fewer bytes than asked, so it loops until len bytes are in. At the
            // end of the stream it throws EOFException, and the bytes already read stay in b.
            int count = in.read(b, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    public int skipBytes(int n) throws IOException {
        int total = 0;
        // Reads byte by byte. It returns less than n at the end of the stream and never throws
        // there.
        while (total < n && in.read() >= 0) {
            total++;
        }
        return total;
    }

    public boolean readBoolean() throws IOException {
        return next() != 0;
    }

    public byte readByte() throws IOException {
        return (byte) next();
    }

    public int readUnsignedByte() throws IOException {
        return next();
    }

    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws IOException {
        int b0 = next();
        // The low byte is read first: the bytes 0x34 0x12 give 0x1234.
        return (next() << 8) | b0;
    }

    public char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    /**
     * Reads a signed 24-bit integer (3 bytes, lowest first), as 24-bit
     * samples are sent; the sign of the top byte is kept.
     */
    public int readInt24() throws IOException {
        int b0 = next();
        int b1 = next();
        // The cast to byte sign-extends the top byte. Bytes FF FF FF give -1; bytes 00 00 80 give
        // -8388608.
        return ((byte) next() << 16) | (b1 << 8) | b0;
    }

    public int readInt() throws IOException {
        int b0 = next();
        int b1 = next();
        int b2 = next();
        // No mask is needed: shifting by 24 puts the top byte's bit 7 on the int's sign bit.
        return (next() << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    public long readLong() throws IOException {
        // The mask keeps a set sign bit in the low word from filling the high 32 bits with ones.
        long low = readInt() & 0xffffffffL;
        return ((long) readInt() << 32) | low;
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads the bytes up to a '\n' (or the end of the stream) as a line, one
     * char per byte; a '\r' before the '\n' is dropped. Returns null at the
     * end of the stream.
     */
    public String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c = in.read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            // One char per byte, so bytes above 0x7F become chars 0x80..0xFF, not decoded text.
            line.append((char) c);
            c = in.read();
        }
        int len = line.length();
        if (len > 0 && line.charAt(len - 1) == '\r') {
            line.setLength(len - 1);
        }
        return line.toString();
    }

    /**
     * Reads a modified UTF-8 string whose 2-byte length comes first, in
     * little-endian order.
     */
    public String readUTF() throws IOException {
        // DataInputStream.readUTF reads the length through this stream's readUnsignedShort, which
        // is what makes the length little-endian.
        return DataInputStream.readUTF(this);
    }
}
