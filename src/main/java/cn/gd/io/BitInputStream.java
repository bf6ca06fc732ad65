/*
 * Reads integers of any width up to 64 bits from a byte stream, one bit at a time. Each byte is
 * consumed from its least significant bit, and a multi-bit read puts the first bit it reads at bit
 * 0. For example, a 12-bit read takes all of one byte plus the low four bits of the next.
 */
package cn.gd.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitInputStream extends FilterInputStream {
    public static final String cvsid = "$Id: BitInputStream.java,v 1.3 2002/01/23 03:01:32 devel Exp $";
    private static final int BITS_PER_BYTE = 8;
    private int bit8;
    /**
     * Position of the next bit in bit8, or -1 when a new byte must be fetched first.
     */
    private int idx = -1;

    public BitInputStream(InputStream in) {
        super(in);
    }

    public int readBit() throws IOException {
        if (idx < 0) {
            bit8 = in.read();
            if (bit8 == -1) {
                throw new EOFException();
            }
            idx = 0;
        } else if (idx == BITS_PER_BYTE - 1) {
            idx = -1;
            // Bit 7 is the last bit of the byte, so the index resets and the next call fetches a
            // new byte.
            return bit8 >>> (BITS_PER_BYTE - 1);
        }
        return (bit8 >>> idx++) & 1;
    }

    public int read() throws IOException {
        return readByte();
    }

    public int readByte() throws IOException {
        return readBits(BITS_PER_BYTE);
    }

    public int readInt12() throws IOException {
        return readBits(12);
    }

    public int readInt24() throws IOException {
        return readBits(24);
    }
    public int readInt() throws IOException {
        return readBits(32);
    }

    public long readLong() throws IOException {
        long bits = 0;
        for (int i = 0; i < 64; i++) {
            bits += (long) readBit() << i;
        }

        return bits;
    }

    public int readBits(int len) throws IOException {
        int bits = 0;
        for (int i = 0; i < len; i++) {
            bits += readBit() << i;
        }

        return bits;
    }

    public int readSignedBits(int len) throws IOException {
        int bits = 0;
        for (int i = 0; i < len - 1; i++) {
            bits += readBit() << i;
        }

        //if sign bit is not set, return positive val
        if (readBit() == 0) {
            return bits;
        }

        //negative adjusted val
        bits += 1 << (len - 1);
        // Two's complement over len bits: for len 4 and bits 1, 1, 0 followed by sign bit 1, bits
        // is 3, adding 8 gives 11, and subtracting 16 gives -5.
        return bits - (1 << len);
    }
}
