package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class AsciiColumnCodec extends ColumnCodec {

    boolean isNullable() {
        return true;
    }

    int getMaxLength() {
        return 9;
    }

    /**
     * Always resets valueIndex and returns 0.
     */
    int setRowIndex(int rowIndex) {
        valueIndex = 0;
        return 0;
    }

    int encode(int offset, Variant encodeVal) {
        // The variant's set type chooses int or long. A null entry is its header byte alone.
        if (!decodeHeader(offset, encodeVal))
            return length + 1;
        row.setValue(offset, length + 1);
        if (encodeVal.getSetType() == Variant.INT)
            encodeVal.setInt(Packer.unpackAsciiInt(row.buffer, row.offset));
        else
            encodeVal.setLong(Packer.unpackAsciiLong(row.buffer, row.offset));
        return length + 1;
    }

    int copyInto(ColumnCodec codec, byte[] source, int index, boolean decrementStrings,
                 byte[] dest, int column) {
        byte first = source[index];
        // A null header is copied as its single byte; any other value is copied through unpack
        // and repack. Flag 2 adds run encoding.
        int ix;
        if ((first & 0x80) != 0) {
            dest[column] = first;
            ix = 1;
        } else
            ix = Packer.packAsciiLong(dest, column, Packer.unpackAsciiLong(source, index), false);
        if ((flags & 2) != 0) {
            return this.encodeRun(dest, column, ix);
        }
        return ix;
    }

    int decode(byte[] dest, int column, Variant source) {
        // Keeps dest as the buffer before the header is parsed.
        buffer = dest;
        int ix = Packer.packAsciiLong(dest, column, source.getAsLong(), false);
        parseHeader(dest, column, ix);
        return ix;
    }

    int decodeValue(byte[] dest, int column, Variant source) {
        return 0;
    }

    int getEncodedLength(byte[] raw, int index) {
        return 0;
    }

}
