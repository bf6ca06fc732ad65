package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Compact encoding for int values stored in a row buffer.
 */
class IntElement extends ColumnCodec {
    /**
     * Retrieve value for row record as a long
     * @param rowOffset Offset of record in asociated row buffer
     * @return Value of record
     */
    long readLong(int rowOffset) {
        // The low five bits of the header byte are passed to locate as the length, e.g. header
        // 0x03 gives 3.
        int len = row.getHeader(rowOffset) & 0x1f;
        row.locate(rowOffset, len); // in case it changed to NULL or 0-Length
        return Packer.unpackAsciiInt(row.buffer, row.offset);
    }

    /**
     * Retrieve value for row record as a Variant
     * @param rowOffset Offset of record in asociated row buffer
     * @param result Variant to write value to
     * @return Number of bytes used by the entry
     */
    int encode(int rowOffset, Variant result) {
        // Only when readHeader reports a value is the body unpacked; the return value length+1
        // counts the header byte as well as the data.
        if (readHeader(rowOffset, result)) {
            row.locate(rowOffset, length+1);
            result.setInt(Packer.unpackAsciiInt(row.buffer, row.offset));
        }
        return length+1;
    }

    /**
     * Copy an encoded entry into another buffer, re-encoding it in its optimized form
     *
     * @param source Element descriptor for source entry
     * @param srcBuffer Buffer containing source entry
     * @param srcStart Start of source entry data within srcBuffer
     * @return Number of bytes written to dstBuffer
     */
    int copyInto(ColumnCodec source, byte[] srcBuffer, int srcStart, boolean isNext, byte[] dstBuffer, int dstStart) {

        int srcEnd;
        byte srcHeader = srcBuffer[srcStart];
        // A set high bit marks a header-only entry, which is copied as a single byte.
        if ((srcHeader & 0x80) == 0x80) {
            dstBuffer[dstStart] = (byte)srcHeader;
            srcEnd = 1;
        } else {
            // Other entries are unpacked and packed again with the same false flag that
            // decodeValue uses when flags bit 1 is set.
            srcEnd = Packer.packAsciiInt(dstBuffer, dstStart, Packer.unpackAsciiInt(srcBuffer, srcStart), false);
        }

        // Bit 2 of flags applies run encoding to the entry just written, whichever branch produced
        // it.
        if ((flags & 2) != 0)
            return encodeRun(dstBuffer, dstStart, srcEnd);

        return srcEnd;
    }

    /**
     * Write the value of the supplied Variant into a buffer
     * @param buffer Buffer to write the encoded entry to
     * @param start Start of entry in buffer
     * @param value Variant to read value from
     * @return Number of bytes written
     */
    int decodeValue(byte[] buffer, int start, Variant value) {
        if (value.isNull())
            return encodeNull(buffer, start, value);
        // With flags bit 1 clear, the value is packed with the last argument true and no run
        // encoding is applied.
        if ((flags & 1) != 0) {
            int length = Packer.packAsciiInt(buffer, start, value.getInt(), false);
            if ((flags & 2) != 0)
                return encodeRun(buffer, start, length);
            return length;
        }
        return Packer.packAsciiInt(buffer, start, value.getInt(), true);
    }

    /**
     * Fast method to calculate the encoded length of an entry from its header byte
     * @return Length
     */
    int getEncodedLength(byte[] buffer, int offset) {
        // Header low five bits plus the header byte itself, e.g. header 0x04 gives 5 bytes.
        return (buffer[offset] & 31)+1;
    }

    /**
     * Return maximum size stream buffer must be in order to encode entry value
     * @return Maximum byte length
     */
    int getMaxLength() {
        return 5; // 4 bytes of field data plus 1 for descriptor
    }
}
