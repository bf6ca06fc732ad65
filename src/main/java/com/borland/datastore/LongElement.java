package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Compact encoding for long values stored in a row buffer.
 */
class LongElement extends ColumnCodec {
    /**
     * Retrieve current column's value from the row buffer as a Variant object
     * @param result Variant that this method should write the current column value to
     */
    int encode(int rowOffset, Variant result) {
        result.setLong(readLong(rowOffset));
        return getValueLength();
    }

    /**
     * Retrieve current column's value from the row buffer as a long
     * @return long containing current column value
     */
    long readLong(int rowOffset) {
        row.locate(rowOffset, 0); // in case of NULL
        return Packer.unpackAsciiLong(row.buffer, row.offset);
    }

    /**
     * Encode value passed in from a Variant
     * @param buffer Buffer to receive encoded data
     * @param start Start of encoded data in buffer
     * @param value Variant to read value from
     */
    int decodeValue(byte[] buffer, int start, Variant value) {
        return Packer.packAsciiLongReversed(buffer, start, value.getLong());
    }

    /**
     * Fast method to calculate the encoded length of an entry from its header byte
     * @param buffer Data for row
     * @param offset Start of entry
     * @return Length of entry
     */
    int getEncodedLength(byte[] buffer, int offset) {
        // Low five bits of the header plus two, e.g. header 0x05 gives 7 bytes.
        return (buffer[offset] & 31)+2;
    }

    /**
     * Return maximum size stream buffer must be in order to encode entry value
     * @return Maximum byte length
     */
    int getMaxLength() {
        return 10;
    }
}
