package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;

class DecimalElement extends ColumnCodec {
    int maxLength;         // maximum encoded length
    int precision,         // maximum number of digits
        scale;             // scale of BigDecimal values in column

    private final void throwOverflow() {
        DataStoreException.throwBigDecimalPrecisionError(precision);
    }

    /**
     * Copy an encoded entry into another buffer, re-encoding it in its optimized form
     * @param origBuffer Buffer containing source entry
     * @param origOffset Start of source entry in origBuffer
     * @param destBuffer Buffer to write to
     * @param destOffset Start of entry in destBuffer
     * @return Number of bytes written
     */
    int copyInto(ColumnCodec element, byte[] origBuffer, int origOffset, boolean asCursor,
                                byte[] destBuffer, int destOffset) {
        int newOffset;
        byte hdr = origBuffer[origOffset];
        if ((hdr & 128) == 128) { // NULL
            destBuffer[destOffset] = (byte)hdr; // header only
            newOffset = 1;
        } else {
            // Non-null entries are repacked under this column's maxLength, precision and scale, so
            // a value from another column can overflow here.
            BigDecimal value = Packer.unpackBigDecimal(origBuffer, origOffset);
            if ((newOffset = Packer.packBigDecimal(destBuffer, destOffset, value, maxLength, precision, scale, false)) < 0)
                throwOverflow();
        }

        if ((flags & 2) != 0)
            newOffset = encodeRun(destBuffer, destOffset, newOffset);
        return newOffset;
    }

    int encode(int offset, Variant result) {
        if (readHeader(offset, result)) {
            row.locate(offset, length + 1);
            result.setBigDecimal(Packer.unpackBigDecimal(row.buffer, row.offset));
        }
        // length+1 covers the header byte.
        return length+1;
    }

    /**
     * Write the value of the supplied Variant into a buffer
     * @param buffer Buffer to write to
     * @param start Start of entry in buffer
     * @param source Source Variant to read value from
     * @return Number of bytes written
     */
    int decodeValue(byte[] buffer, int start, Variant source) {
        if (source.isNull())
            return encodeNull(buffer, start, source);
        BigDecimal value = source.getBigDecimal();
        // Extra fraction digits are truncated toward zero, e.g. at scale 2, 1.239 becomes 1.23 and
        // -1.239 becomes -1.23.
        if (value.scale() != this.scale)
            value = value.setScale(scale, BigDecimal.ROUND_DOWN);
        if ((flags & 1) != 0) {
            // A negative result means the value does not fit precision or maxLength and raises the
            // precision error.
            int next = Packer.packBigDecimal(buffer, start, value, maxLength, precision, scale, false);
            if (next < 0)
                throwOverflow();
            if ((flags & 2) != 0)
                next = encodeRun(buffer, start, next);
            return next;
        } else {
            int next = Packer.packBigDecimal(buffer, start, value, maxLength, precision, scale, true);
            if (next < 0)
                throwOverflow();
            return next;
        }
    }

	/*
     * Return maximum size stream buffer must be in order to encode entry value
     * @return Maximum byte length
     */

    int getMaxLength() {
        return maxLength;
    }

    DecimalElement(int precision, int scale, int maxLength) {
        int maxDigits;
        // Precision outside 0..72 is clamped to 72.
        if (precision < 0 || precision > 72)
            precision = 72;
        // Encoded length for the precision, e.g. 72 gives 7200/241 = 29, plus 3 is 32; 10 gives 4
        // + 3 = 7.
        maxDigits = (precision*100)/241 + 1 + 2;
        // A maxLength under 3 or not below maxDigits becomes maxDigits; a smaller one lowers
        // precision instead, e.g. maxLength 5 gives (3*24)/10 = 7.
        if (maxLength < 3 || maxLength >= maxDigits)
            maxLength = maxDigits;
        else
            precision = ((maxLength - 2)*24) / 10;
        // A negative scale defaults to 2; scales above 127 are capped.
        if (scale < 0)
            scale = 2;
        else if (scale > 127)
            scale = 127;
        this.precision = precision;
        this.scale = scale;
        this.maxLength = maxLength;
    }
}
