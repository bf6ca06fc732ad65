package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A collection of static methods which can pack and unpack various basic types
 * into compact byte arrays.
 */

public class Packer
{
    static final int unpackUnsignedShort(byte[] byteArray, int pos)
    {
        // The value is read from pos+1 and pos+2, skipping a byte at pos, as a big-endian unsigned
        // 16-bit value.
        return (byteArray[pos + 1] & 0xff) << 8 | byteArray[pos + 2] & 0xff;
    }

    /**
     * Writes a 5-byte header: tag 8 then the length as a big-endian 32-bit int.
     */
    static final void packBlobLength(byte[] byteArray, int pos, int len)
    {
        byte tag = (byte) 8;
        byteArray[pos] = tag;
        byteArray[pos + 1] = (byte) (len >> 24); // 8 bits: 24
        byteArray[pos + 2] = (byte) (len >> 16); // 8 bits: 16
        byteArray[pos + 3] = (byte) (len >> 8); // 8 bits: 8
        byteArray[pos + 4] = (byte) (len); // 8 bits: 0
    }

    public static final int getBlobLength(byte[] byteArray, int pos)
    {
        // The high byte is not masked, so its sign extends into the result, giving a signed 32-bit
        // length.
        int b6 = (byteArray[pos + 1]) << 24;
        int b5 = (byteArray[pos + 2] & 0xff) << 16;
        int b4 = (byteArray[pos + 3] & 0xff) << 8;
        int b3 = (byteArray[pos + 4] & 0xff);
        return b3 | b4 | b5 | b6;
    }

    static final void setNullFromFlags(Variant variant, int packedFlags)
    {
        // Both top bits set means assigned null; any other flags give unassigned null, matching
        // the 192 and 128 from getNullFlags.
        if ((packedFlags & 0xc0) == 192) {
            variant.setAssignedNull();
        } else {
            variant.setUnassignedNull();
        }
    }

    static final int getNullFlags(Variant variant)
    {
        if (variant.isNull()) {
            if (variant.isAssignedNull()) {
                return 192;
            } else {
                return 128;
            }
        }
        return 0;
    }

    static final long unpackBlobLong(byte[] byteArray, int pos)
    {
        // The long follows the 5-byte blob length header.
        return unpackAsciiLong(byteArray, pos + 5);
    }

    public static final int getBlobHeaderLength(byte[] byteArray, int pos)
    {
        byte tag = byteArray[pos];
        if (tag == 8) {
            return 5;
        } else {
            // Other tags carry a packed long at pos+5, whose low 5 bits count its value bytes; 6
            // covers the length header plus that tag byte.
            return 6 + (byteArray[pos + 5] & 0x1f); // long tag size
        }
    }

    public static final BigDecimal unpackBigDecimal(byte[] byteArray, int pos)
    {
        final byte tag = byteArray[pos++];
        final int precision = tag & 0x1f;
        int bytesStored = precision - 1;
        final byte padding = byteArray[pos++];
        final boolean positiveExponent = (padding & 0x80) == 0;
        final int exponent = padding & 0x7f;
        // A cleared 0x40 bit means negative; a positive tag with no value bytes stored means zero.
        final int signum = (tag & 0x40) == 0 ? -1 : bytesStored > 0 ? 1 : 0;

        // A set high bit in the second byte marks the padded fixed-width form, so leading pad
        // bytes are dropped before building the magnitude.
        if (!positiveExponent) {
            final byte skip = signum < 0 ? (byte) 0xFF : (byte) 0;
            while (bytesStored > 1 && byteArray[pos] == skip && (signum >= 0 || byteArray[pos + 1] < 0)) {
                bytesStored--;
                pos++;
            }
        }
        final byte[] mantissa = new byte[bytesStored];
        System.arraycopy(byteArray, pos, mantissa, 0, bytesStored);
        if (!positiveExponent && signum < 0) {
            // Padded negatives are stored complemented, so they are negated back to the magnitude
            // BigInteger expects.
            negateBytes(mantissa);
        }
        final BigInteger digits = new BigInteger(signum, mantissa);
        return new BigDecimal(digits, exponent);
    }

    public static final int packBigDecimal(byte[] byteArray, int pos,
                                           final BigDecimal dig,
                                           final int p,
                                           final int n,
                                           int x, boolean neg)
    {
        final int maxLength = p - 2;
        final int startingPos = pos;
        particular:
        {
            BigDecimal particular = dig;
            if (x > 0) {
                // Shifts the decimal point so the scale x becomes part of the integer digits;
                // unpacking restores it as the BigDecimal scale.
                particular = particular.movePointRight(x);
            }
            BigInteger digits = particular.toBigInteger();
            final int signum = particular.signum();
            if (signum < 0) {
                digits = digits.abs();
            }
            byte[] mantissa = digits.toByteArray();
            final int originalLength = mantissa.length;
            // strip leading 0 from sign byte
            final int skipped = originalLength > 0 && mantissa[0] == 0 ? 1 : 0;
            final int length = originalLength - skipped;
            int actualPrecision = length;
            // The fixed-width form pads every nonzero value to maxLength bytes and flags that in
            // bit 0x80 of the scale byte.
            if (!neg && signum != 0) {
                actualPrecision = maxLength;
                x += 128;
                if (signum < 0) {
                    negateBytes(mantissa);
                }
            }
            final int neggx = signum >= 0 ? 0x40 : 0;
            // Magnitudes longer than p - 2 bytes do not fit, and -1 signals that nothing usable
            // was written.
            if (length > maxLength) {
                return -1;
            }
            // Low 5 bits hold the byte count plus one, so unpackBigDecimal subtracts one; 0x40
            // marks non-negative.
            final byte tag = (byte) (32 + neggx + 1 + actualPrecision);
            byteArray[pos++] = tag;
            byteArray[pos++] = (byte) x;
            if (!neg) {
                if (signum < 0) {
                    final byte padding = (byte) 0xFF;
                    for (int i = length; i < maxLength; i++) {
                        byteArray[pos++] = padding;
                    }
                } else if (signum > 0) {
                    final byte padding = 0;
                    for (int i = length; i < maxLength; i++) {
                        byteArray[pos++] = padding;
                    }
                }
            }
            for (int i = skipped; i < originalLength; i++) {
                byteArray[pos++] = mantissa[i];
            }
        }
        return pos - startingPos;
    }

    private static final void negateBytes(byte[] ba)
    {
        // Two's-complement negation in place: invert every byte and propagate the +1 carry from
        // the last byte while it wraps to zero.
        for (int i = ba.length - 1, carry = 1; i >= 0; i--) {
            ba[i] ^= 0xFFFFFFFF;
            if (carry != 0) {
                ba[i] += 1;
                carry = (ba[i] == 0 ? 1 : 0);
            }
        }
    }

    public static final short unpackShort(byte[] byteArray, int pos)
    {
        return (short) (byteArray[pos] << 8 | (byteArray[pos + 1] & 0xff));
    }

    public static final void packShort(byte[] byteArray, int offset, int value)
    {
        byteArray[offset] = (byte) (value >> 8);
        byteArray[offset + 1] = (byte) (value);
    }

    static final int getAsciiLength(byte b)
    {
        // Counts the tag byte plus the value byte count in its low 5 bits.
        return 1 + (b & 0x1f);
    }

    public static final long unpackAsciiLong(byte[] buf, int pos)
    {
        long valueLong = 0;

        int header = buf[pos];
        int len = header & 0x1f;

        while (len > 0) {
            valueLong <<= 8;
            valueLong |= (buf[++pos] & 0xff);
            len--;
        }

        // A cleared 0x40 bit marks a stored magnitude, restored to negative here.
        if ((header & 0x40) == 0 && valueLong > 0) {
            valueLong = -valueLong;
        }

        return valueLong;
    }

    static final long unpackAsciiLongReversed(byte[] buf, int pos)
    {
        int len = buf[pos] & 0x1f;
        // A reversed value ends with a copy of its tag, so the tag at pos gives the length to step
        // back to the leading tag.
        return unpackAsciiLong(buf, pos - len - 1);
    }

    static final int packAsciiLongReversed(byte[] byteArray, int pos, long value)
    {
        int len = packAsciiLong(byteArray, pos, value, true);
        // Copies the tag after the value bytes so the value can also be read backwards from its
        // end.
        byteArray[pos + len] = byteArray[pos];
        return len + 1;
    }

    /**
     * Packs a long as a tag byte, holding the sign and the number of value bytes,
     * followed by the value bytes without leading zero bytes, most significant first.
     *
     * @param byteArray  the buffer to pack into.
     * @param pos    the position of the tag byte.
     * @param valueLong the value to pack.
     * @param signed whether a negative value is stored as its magnitude.
     * @return the number of bytes written.
     */
    public static final int packAsciiLong(byte[] byteArray, int pos, long valueLong, boolean signed)
    {

        final int saveIndex = pos;
        if (valueLong < 0) {
            // Tag 32 with 0x40 clear marks negative, 96 marks positive; the low 5 bits later
            // receive the value byte count.
            byteArray[pos] = (byte) 32; // create negative tag
            if (signed) {
                valueLong = -valueLong;
            }
        } else {
            byteArray[pos] = (byte) 96; // create positive tag
        }

        // Zero is written as the tag alone, one byte with a count of 0.
        if (valueLong != 0) {

            int value = (int) (valueLong >> 32);

            if (value != 0) {

                int temp = value >> 24;
                if (temp != 0) {
                    byteArray[++pos] = (byte) temp;
                }

                temp = value >> 16;
                // Once a byte is written, later zero bytes must still be written to keep the byte
                // positions.
                if (temp != 0 || pos > saveIndex) {
                    byteArray[++pos] = (byte) temp;
                }

                temp = value >> 8;
                if (temp != 0 || pos > saveIndex) {
                    byteArray[++pos] = (byte) temp;
                }

                byteArray[++pos] = (byte) value;
            }

            // The low word always follows a nonzero high word in full, since pos has already moved
            // past the tag.
            value = (int) (valueLong & 0xFFFFFFFF);

            int temp = value >> 24;
            if (temp != 0 || pos > saveIndex) {
                byteArray[++pos] = (byte) temp;
            }

            temp = value >> 16;
            if (temp != 0 || pos > saveIndex) {
                byteArray[++pos] = (byte) temp;
            }

            temp = value >> 8;

            if (temp != 0 || pos > saveIndex) {
                byteArray[++pos] = (byte) temp;
            }

            byteArray[++pos] = (byte) value;

            // Example: 300 is 0x012C, so tag 96|2 = 98 followed by 0x01 0x2C, returning 3.
            byteArray[saveIndex] |= (pos - saveIndex);
        }

        return pos - saveIndex + 1;
    }

    /**
     * Unpacks an integer packed by packAsciiInt.
     *
     * @param byteArray  the buffer to unpack from.
     * @param pos    the position of the tag byte.
     */
    public static final int unpackAsciiInt(byte[] byteArray, int pos)
    {
        int valueInt = 0;

        int header = byteArray[pos];
        int len = header & 0x1f;

        while (len > 0) {
            valueInt <<= 8;
            valueInt |= (byteArray[++pos] & 0xff);
            len--;
        }

        if ((header & 0x40) == 0 && valueInt > 0) {
            valueInt = -valueInt;
        }
        return valueInt;
    }

    /**
     * Packs an integer as a tag byte, holding the sign and the number of value bytes,
     * followed by the value bytes without leading zero bytes, most significant first.
     *
     * @param byteArray  the buffer to pack into.
     * @param pos    the position of the tag byte.
     * @param valueInt the value to pack.
     * @param signed whether a negative value is stored as its magnitude.
     * @return the number of bytes written.
     */
    public static final int packAsciiInt(byte[] byteArray, int pos, int valueInt, boolean signed)
    {
        final int saveIndex = pos;
        if (valueInt < 0) {
            byteArray[pos] = (byte) 32; // create negative tag
            if (signed) {
                // With signed false a negative value keeps its two's-complement bytes, all four
                // written because its top byte is nonzero.
                valueInt = -valueInt;
            }
        } else {
            byteArray[pos] = (byte) 96; // create positive tag
        }

        if (valueInt != 0) {

            byte temp = (byte) (valueInt >> 24);
            if (temp != 0) {
                byteArray[++pos] = temp;
            }
            temp = (byte) (valueInt >> 16);
            if (temp != 0 || pos > saveIndex) {
                byteArray[++pos] = temp;
            }

            temp = (byte) (valueInt >> 8);

            if (temp != 0 || pos > saveIndex) {
                byteArray[++pos] = temp;
            }

            byteArray[++pos] = (byte) valueInt;

            byteArray[saveIndex] |= (pos - saveIndex);
        }

        return pos - saveIndex + 1;
    }

    /**
     * Unpacks a short packed by packAsciiShort.
     *
     * @param byteArray  the buffer to unpack from.
     * @param pos    the position of the tag byte.
     */
    public static final short unpackAsciiShort(byte[] byteArray, int pos)
    {
        short valueShort = 0;

        short header = byteArray[pos];
        int len = header & 0x1f;

        while (len > 0) {
            valueShort <<= 8;
            valueShort |= (byteArray[++pos] & 0xff);
            len--;
        }

        if ((header & 0x40) == 0 && valueShort > 0) {
            valueShort = (short) -valueShort;
        }
        return valueShort;
    }

    /**
     * Packs a short as a tag byte, holding the sign and the number of value bytes,
     * followed by the value bytes without a leading zero byte, most significant first.
     *
     * @param byteArray  the buffer to pack into.
     * @param pos    the position of the tag byte.
     * @param valueShort the value to pack.
     * @param signed whether a negative value is stored as its magnitude.
     * @return the number of bytes written.
     */
    public static final int packAsciiShort(byte[] byteArray, int pos, int valueShort, boolean signed)
    {
        final int saveIndex = pos;
        if (valueShort < 0) {
            byteArray[pos] = (byte) 32; // create negative tag
            if (signed) {
                valueShort = -valueShort;
            }
        } else {
            byteArray[pos] = (byte) 96; // create positive tag
        }

        if (valueShort != 0) {

            byte temp = (byte) (valueShort >> 8);
            if (temp != 0) {
                byteArray[++pos] = temp;
            }

            byteArray[++pos] = (byte) valueShort;

            byteArray[saveIndex] |= (pos - saveIndex);
        }

        return pos - saveIndex + 1;
    }

    /**
     * Packs the bits of a float, dropping trailing zero bytes.
     *
     * @param byteArray  the buffer to pack into.
     * @param pos    the position of the tag byte.
     * @param value the float value to pack.
     * @param neg   whether to repack into the full fixed-width form.
     */
    public static final int packFloat(byte[] byteArray, int pos, float value, boolean neg)
    {
        final int valueInt = Float.floatToIntBits(value);

        if (valueInt < 0) {
            byteArray[pos] = (byte) 32; // create negative tag
        } else {
            byteArray[pos] = (byte) 96; // create positive tag
        }

        final int saveIndex = pos;
        int temp = valueInt;
        // Emits bytes from the high end and stops once the rest is zero, so trailing zero bytes
        // are dropped, e.g. 1.0f (0x3F800000) needs 2.
        while (temp != 0) {
            byteArray[++pos] = (byte) (temp >> 24);
            temp = temp << 8;
        }

        byteArray[saveIndex] |= (pos - saveIndex);

        if (neg) {
            // Repacking expands the value to the full 4 bytes, complementing negatives.
            return repackNumber(byteArray, saveIndex, byteArray, saveIndex, 4);
        } else {
            return pos - saveIndex + 1;
        }
    }

    /**
     * Unpacks a float packed by packFloat.
     *
     * @param byteArray  the buffer to unpack from.
     * @param pos    the position of the tag byte.
     */
    public static final float unpackFloat(byte[] byteArray, int pos)
    {
        int valueInt = 0;
        int i;

        byte header = byteArray[pos];
        int len = header & 0x1f;

        for (i = 0; i < len; i++) {
            valueInt <<= 8;
            valueInt |= (byteArray[++pos] & 0xff);
        }
        // Restores the dropped trailing zero bytes as low-order zeros.
        for (; i < 4; i++) {
            valueInt <<= 8;
        }

        // A negative tag with a clear top bit means the stored bytes were complemented by
        // repackNumber, so they are complemented back.
        if ((header & 0x40) == 0 && valueInt >= 0) {
            valueInt ^= 0xffffffff;
        }

        return Float.intBitsToFloat(valueInt);
    }

    /**
     * Packs the bits of a double, dropping trailing zero bytes.
     *
     * @param byteArray  the buffer to pack into.
     * @param pos    the position of the tag byte.
     * @param value the double value to pack.
     * @param neg   whether to repack into the full fixed-width form.
     */
    public static final int packDouble(byte[] byteArray, int pos, double value, boolean neg)
    {
        final long valueLong = Double.doubleToLongBits(value);
        int value2 = (int) (valueLong >> 32);
        int value1 = (int) (valueLong);

        if (value2 < 0) {
            byteArray[pos] = (byte) 32; // create negative tag
        } else {
            byteArray[pos] = (byte) 96; // create positive tag
        }

        final int saveIndex = pos;
        int temp;

        // With a zero low word only the high word's leading bytes are needed; otherwise all four
        // high bytes are kept so positions line up.
        if (value1 == 0) {
            temp = value2;
            while (temp != 0) {
                byteArray[++pos] = (byte) (temp >> 24);
                temp = temp << 8;
            }
        } else {
            byteArray[++pos] = (byte) (value2 >> 24);
            byteArray[++pos] = (byte) (value2 >> 16);
            byteArray[++pos] = (byte) (value2 >> 8);
            byteArray[++pos] = (byte) (value2);

            temp = value1;
            while (temp != 0) {
                byteArray[++pos] = (byte) (temp >> 24);
                temp = temp << 8;
            }
        }

        byteArray[saveIndex] |= (pos - saveIndex);

        if (neg) {
            return repackNumber(byteArray, saveIndex, byteArray, saveIndex, 8);
        } else {
            return pos - saveIndex + 1;
        }
    }

    /**
     * Unpacks a double packed by packDouble.
     *
     * @param byteArray  the buffer to unpack from.
     * @param pos    the position of the tag byte.
     */
    public static final double unpackDouble(byte[] byteArray, int pos)
    {
        long valueLong = 0;
        int i;

        byte header = byteArray[pos];
        int len = header & 0x1f;

        for (i = 0; i < len; i++) {
            valueLong <<= 8;
            valueLong |= (byteArray[++pos] & 0xff);
        }
        for (; i < 8; i++) {
            valueLong <<= 8;
        }

        // A negative tag with a clear top bit means complemented bytes from repackNumber, undone
        // here.
        if ((header & 0x40) == 0 && valueLong >= 0) {
            valueLong ^= -1;
        }

        return Double.longBitsToDouble(valueLong);
    }

    /**
     * @param fromBuf  the buffer where the original is stored.
     * @param fromPos  the position in fromBuf where the original is stored.
     * @param toBuf    the buffer receiving the fixed-width form.
     * @param toPos    the position where the fixed-width form should go.
     * @param fullSize the number of value bytes in the fixed-width form.
     * @return the number of bytes used in toBuf.
     */
    static final int repackNumber(byte[] fromBuf,
                                  int fromPos,
                                  byte[] toBuf,
                                  int toPos,
                                  int fullSize)
    {
        final int tag = fromBuf[fromPos];
        final int len = tag & 0x1f;
        // A tag with the top bit set carries no value bytes and is copied alone.
        if ((tag & 0x80) != 0) {
            toBuf[toPos] = (byte) tag;
            return 1;
        }

        // Raises the count in the tag by the padding bytes added, so it reads fullSize.
        toBuf[toPos] = (byte) (tag + fullSize - len);

        int i;
        if ((tag & 0x40) == 0) {
            // negative: complement the bytes, pad with 0xFF
            for (i = 0; i < len; i++) {
                toBuf[++toPos] = (byte) (~fromBuf[++fromPos]);
            }
            final byte filler = (byte) 0xFF;
            for (; i < fullSize; i++) {
                toBuf[++toPos] = filler;
            }
        } else {
            // positive: copy the bytes, pad with zeros
            for (i = 0; i < len; i++) {
                toBuf[++toPos] = fromBuf[++fromPos];
            }
            final byte filler = 0;
            for (; i < fullSize; i++) {
                toBuf[++toPos] = filler;
            }
        }

        // The original length is not used; the fixed-width form always takes the tag plus fullSize
        // bytes.
        return 1 + fullSize;
    }

    /**
     * @param n the long to pack
     */
    static final void packLong48(byte[] buf, int pos, long n)
    {
        final int value2 = (int) (n >> 32);
        // Only the low 16 bits of the high word are kept, so values need to fit in 48 bits.
        buf[pos] = (byte) (value2 >> 8);
        buf[++pos] = (byte) (value2);
        final int value1 = (int) n;
        buf[++pos] = (byte) (value1 >> 24);
        buf[++pos] = (byte) (value1 >> 16);
        buf[++pos] = (byte) (value1 >> 8);
        buf[++pos] = (byte) value1;
    }

    static final long unpackLong48(byte[] buf, int pos)
    {
        int b6 = (buf[pos] & 0xff) << 8;
        long b5 = buf[++pos] & 0xff;
        // The unmasked top byte sign-extends, which the final 0xFFFFFFFF mask removes.
        long b4b3b2b1 = ((buf[++pos]) << 24) | ((buf[++pos] & 0xff) << 16) | ((buf[++pos] & 0xff) << 8) | ((buf[++pos] & 0xffL));
        return (long) (b6 | b5) << 32 | (b4b3b2b1 & 0xFFFFFFFFL);
    }

    static final void packLong64(byte[] buf, int pos, final long n)
    {
        final int value1 = (int) (n >> 32);

        buf[pos] = (byte) (value1 >> 24);
        buf[++pos] = (byte) (value1 >> 16);
        buf[++pos] = (byte) (value1 >> 8);
        buf[++pos] = (byte) value1;

        final int value2 = (int) n;
        buf[++pos] = (byte) (value2 >> 24);
        buf[++pos] = (byte) (value2 >> 16);
        buf[++pos] = (byte) (value2 >> 8);
        buf[++pos] = (byte) value2;
    }

    static final long unpackLong64(byte[] buf, int pos)
    {
        // The unmasked top byte carries the sign of the high word into value1 before shifting.
        final long value1 = ((buf[pos]) << 24) | ((buf[++pos] & 0xff) << 16) | ((buf[++pos] & 0xff) << 8) | (buf[++pos] & 0xff);
        final long value2 = ((buf[++pos]) << 24) | ((buf[++pos] & 0xff) << 16) | ((buf[++pos] & 0xff) << 8) | (buf[++pos] & 0xff);
        return (value1 << 32) | (value2 & 0xffffffffL);
    }

    public static final void packInt(byte[] buf, int pos, int n)
    {
        buf[pos] = (byte) (n >> 24);
        buf[++pos] = (byte) (n >> 16);
        buf[++pos] = (byte) (n >> 8);
        buf[++pos] = (byte) (n);
    }

    public static final int unpackInt(byte[] buf, int pos)
    {
        int b4 = (buf[pos]) << 24;
        int b3 = (buf[++pos] & 0xff) << 16;
        int b2 = (buf[++pos] & 0xff) << 8;
        int b1 = (buf[++pos] & 0xff);
        return b1 | b2 | b3 | b4;
    }

    Packer()
    {
    }
}
